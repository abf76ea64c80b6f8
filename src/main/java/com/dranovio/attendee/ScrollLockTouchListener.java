/*
 * Consumes move events while owner.disableScroll is set, so the view does not scroll. Any other
 * action, or any event while the flag is clear, passes through.
 */
package com.dranovio.attendee;

import android.view.MotionEvent;
import android.view.View;

final class ScrollLockTouchListener
    implements android.view.View.OnTouchListener
{
	ScrollLockTouchListener(FilterActivity filteractivity)
    {
        owner = filteractivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent)
    {
        return motionevent.getAction() == MotionEvent.ACTION_MOVE && owner.disableScroll;
    }

    final FilterActivity owner;
}
