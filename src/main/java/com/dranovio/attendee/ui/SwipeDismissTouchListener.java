/*
 * Lets the user drag a ListView vertically past its top or bottom edge to dismiss it. Scroll
 * callbacks record whether the list is showing its first or last items, and onTouch acts only
 * while one of those edge flags is set. A drag past the threshold moves the list with the finger;
 * on release, the listener either reports a dismissal through the callback or animates the list
 * back. The edge flags are state shared between the scroll and touch callbacks, so the list must
 * deliver both kinds of callback to this object.
 */
package com.dranovio.attendee.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;

public final class SwipeDismissTouchListener implements View.OnTouchListener,AbsListView.OnScrollListener{

    // ListView scroll state  
    int scrollState;  
    // Track the first item in the list visible  
    int firstVisibleItem;  
    // Number of items shown on the screen  
    int visibleItemCount;  
    // Total number of items  
    int totalItemCount;

    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Duration of the animation that returns the list to its place when a swipe does not count as
     * a dismissal.
     */
    private long animationDuration;

    // Fixed properties
    private ListView listView;
    private DismissCallback callback;
    private boolean touchDisabled;

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    private int translationOffset;
    private VelocityTracker velocityTracker;
    private boolean dismissing;
    /**
     * Set from the scroll callbacks; while both are false, onTouch ignores every event and returns
     * false.
     */
    private boolean atTop=false;
    private boolean atBottom=false;
    /**
     * The callback interface used by {@link com.dranovio.attendee.ui.SwipeDismissTouchListener} to inform its client
     * that the list was swiped away past its top or bottom edge.
     */
    public interface DismissCallback {
        public boolean onDismiss(boolean swipedDown);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given list view.
     *
     * @param listView The list view to watch for vertical swipes at its top or bottom edge.
     * @param callback The callback to trigger when the swipe is recognized as a dismissal.
     */
    public SwipeDismissTouchListener(ListView listView, DismissCallback callback) {
    	
        this.listView = listView;
        this.callback = callback;
        // This replaces any scroll listener already set on the list, because the edge flags depend
        // on receiving scroll callbacks.
        this.listView.setOnScrollListener(this);

        ViewConfiguration vc = ViewConfiguration.get(this.listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 32;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity() * 50;
        animationDuration = this.listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        
    }
    
    @Override  
    public void onScroll(AbsListView view,  
            int firstVisibleItem, int visibleItemCount,  
            int totalItemCount) {  
        this.firstVisibleItem = firstVisibleItem;  
        this.visibleItemCount = visibleItemCount;  
        this.totalItemCount = totalItemCount;
        
        // The list counts as at the top as soon as item 0 is visible, even partly, and an empty
        // list counts as top too. It counts as at the bottom when the visible range reaches the
        // end; for example, first 7 plus 3 visible against 10 total.
        if(this.firstVisibleItem==0)
        {atTop= true;
        atBottom= false;}
        else if(this.firstVisibleItem+this.visibleItemCount>=this.totalItemCount && totalItemCount>0)
        { atTop=false;
        atBottom=true;}
        else
        { atTop=false;
        atBottom=false;}
    }  
    
    @Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
        this.scrollState=scrollState;  
        // Flags are raised here only while a scroll is in progress; an idle state leaves them as
        // onScroll set them.
        if(this.firstVisibleItem==0 && (this.scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING 
        								|| this.scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)){ atTop=true;
        							    atBottom=false;}
        else if(this.firstVisibleItem+this.visibleItemCount>=this.totalItemCount && totalItemCount>0)
        {
        	if(this.scrollState!=AbsListView.OnScrollListener.SCROLL_STATE_IDLE)           
            {	
            	atTop=false;
        		atBottom=true;
        		
            }
        
        }
    }  

    @SuppressLint({ "ClickableViewAccessibility", "NewApi" })
	@Override
    public boolean onTouch(View view, MotionEvent motionEvent) 
    {
        
    	boolean returnval=false;
        // With neither flag set, every event, ACTION_UP included, passes through unhandled, so the
        // list keeps its normal scrolling.
        if(atTop||atBottom){

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (touchDisabled)
                 {
                	
                	break;
                }

                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                
                // A tracker normally exists only between a handled down and its up or cancel; one
                // left from an up that was skipped is recycled here. The other
                // cases check it for null because a down may have been skipped.
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(motionEvent);
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
              
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                
                float velocityX = Math.abs(velocityTracker.getXVelocity());
                float velocityY = Math.abs(velocityTracker.getYVelocity());
                
                // Velocity is in pixels per second from computeCurrentVelocity(1000), and
                // distances are raw pixels. A swipe dismisses once it has moved over 500 px, or
                // over 200 px at 300 px/s or more. For example, 250 px at 400 px/s dismisses,
                // while 250 px at 200 px/s springs back.
                if ((300<= velocityY && (Math.abs(deltaY)>200)
                        ||Math.abs(deltaY)>500)
                        && swiping) {
                    // dismiss
                    dismissing = true;
                    
                }
                // The callback gets true when the finger moved down. Its return value is ignored,
                // and the list's translation is not reset on this path.
                if (dismissing) {
                    // dismiss
                	
                    callback.onDismiss(deltaY > 0?true:false);
                    dismissing = false;
                } else if (swiping) {
                    // cancel
                    listView.animate()
                            .translationY(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setInterpolator(new DecelerateInterpolator(1f))
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                swiping = false;
                // Clearing the edge flags makes the next gesture wait until a scroll callback sets
                // one again before it is handled.
                atTop=false;
                atBottom=false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                
            	if (velocityTracker == null || touchDisabled) {
                    break;
                }
               
                velocityTracker.addMovement(motionEvent);
                
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
               
                // A swipe starts once vertical movement exceeds both the touch slop and 50 px.
                // This is checked on each move, so the cancel below is sent on every qualifying
                // move, not just the first.
                if (Math.abs(deltaY) > touchSlop && Math.abs(deltaY)>50) {
                    swiping = true;
                    // The list trails the finger by the slop; for example, with a slop of 16 and
                    // deltaY of 60, it is translated 44 px.
                    translationOffset = (deltaY > 0 ? touchSlop : -touchSlop);
                    // Stops parent views from intercepting the gesture, and the synthetic
                    // ACTION_CANCEL makes the list drop its own press or scroll handling.
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                        (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    {
                    	// Only a downward drag at the top or an upward drag at the bottom moves
                    	// the list. Any other direction puts it back at 0 and ends the swipe, so
                    	// the list scrolls normally.
                    	if(atTop && deltaY>0)
                    	{
                        	listView.setTranslationY(deltaY - translationOffset);
                        
                        // Returning true consumes the move, so the list does not also scroll while
                        // it is translated.
                        returnval=true;
                        }
                    	else if (atBottom && deltaY<0)
                    	{
                    		
                        	listView.setTranslationY(deltaY - translationOffset);
                        returnval= true;
                        }
                    	else
                    	{
                    		listView.setTranslationY(0);
                    		returnval=swiping=false;
                    		break;
                    	}
                    }
                }
                else
                {
                returnval=swiping=false;
                }
                
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Unlike ACTION_UP, a cancel leaves the alpha and the edge flags as they are.
                if (swiping) {
                    // cancel
                    listView.animate()
                            .translationY(0)
                            .setDuration(animationDuration)
                            .setInterpolator(new DecelerateInterpolator(1f))
                            .setListener(null);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }
        }
        }
        
        return returnval;
    }
}
