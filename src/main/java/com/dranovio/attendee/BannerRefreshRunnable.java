/*
 * Advances the shared sponsor rotation to the next sponsor and redraws this activity's banner with
 * it.
 */
package com.dranovio.attendee;

final class BannerRefreshRunnable implements Runnable {
	
	final DashboardAdditionalItemActivity activity;

	BannerRefreshRunnable(DashboardAdditionalItemActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.sponsor = SponsorManager.getInstance().nextSponsor();
		activity.updateBanner();
	}
}
