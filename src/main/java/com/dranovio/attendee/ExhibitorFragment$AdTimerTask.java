/*
 * Periodic timer task that hands the fragment's adRunnable to its handler, so the banner change
 * runs on the handler's thread, not the Timer thread.
 */
package com.dranovio.attendee;

import java.util.TimerTask;

final class ExhibitorFragment$AdTimerTask extends TimerTask {
    final ExhibitorFragment this$0;

    ExhibitorFragment$AdTimerTask(ExhibitorFragment exhibitorFragment) {
        this.this$0 = exhibitorFragment;
    }

    @Override
    public void run() {
        this.this$0.handler.post(this.this$0.adRunnable);
    }
}
