/*
 * Moves the fragment to the next sponsor from SponsorManager, then redraws the ad banner with it.
 */
package com.dranovio.attendee;

final class ExhibitorFragment$2 implements Runnable {
    final ExhibitorFragment this$0;

    ExhibitorFragment$2(ExhibitorFragment exhibitorFragment) {
        this.this$0 = exhibitorFragment;
    }

    @Override
    public void run() {
        this.this$0.adBanner = SponsorManager.getInstance().nextSponsor();
        this.this$0.updateAdBanner();
    }
}
