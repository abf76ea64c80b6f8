/*
 * Timer tick that hands the activity's banner refresh to the banner view's thread, so each tick
 * changes the sponsor image.
 */
package com.dranovio.attendee;

import java.util.TimerTask;

final class BannerRotationTask extends TimerTask {

	final DashboardAdditionalItemActivity activity;

	BannerRotationTask(DashboardAdditionalItemActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.adImageView.post(activity.bannerRunnable);
	}
}
