/*
 * Tracks a fast-scroll overlay's section titles, maps a touch Y inside the track rectangle to a
 * section index, and drives the overlay's fade through a four-state machine. setState and the
 * handler share state and alpha: state 1 raises alpha in 10 ms ticks, state 2 hands over to state
 * 3 on the next tick, and state 3 waits 3 s, then lowers alpha and returns to 0. Each tick
 * invalidates the RecyclerView. sectionForY (with titles present) and isTouchOnTrack read
 * trackBounds, so it must be assigned first.
 */
package com.dranovio.attendee.widgets;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public final class FastScroller {
	
	
    public interface Callback {
    }
    int state = 0;
    float alpha;
    RectF trackBounds;
    Callback callback;
    float scaledDensity;
    int lastSection = -1;
    int sectionIndex;
    int itemIndex;
    float density;
    RecyclerView recyclerView = null;
    public List<String> sectionTitles = new ArrayList<String>();

	float thumbSize;
	float padding;
    float spacing;
    boolean scrolling = false;
    
    
    
    
	/**
	 * Y above the padded top clamps to 0 and Y at or below the padded bottom clamps to the last
	 * index. Between them the padded track is split evenly: with top 100, height 500, padding 10
	 * and 5 titles, each slot is 96 px, so y 300 gives 190/96 = 1.98, truncated to 1.
	 */
	final int sectionForY(float y) {
        if (this.sectionTitles == null || this.sectionTitles.size() == 0 || y < this.trackBounds.top + this.padding) {
            return 0;
        }
        if (y >= (this.trackBounds.top + this.trackBounds.height()) - this.padding) {
            return this.sectionTitles.size() - 1;
        }
        return (int) (((y - this.trackBounds.top) - this.padding) / ((this.trackBounds.height() - (this.padding * 2.0f)) / ((float) this.sectionTitles.size())));
    }
    
    /**
     * Sizes are given in dp and scaled to pixels; at density 2, thumbSize is 40, padding 20 and
     * spacing 10.
     */
    public FastScroller(final Context context, final RecyclerView recycledListView) {
        this.density = context.getResources().getDisplayMetrics().density;
        this.scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.recyclerView = recycledListView;
        this.thumbSize = 20.0f * this.density;
        this.padding = 10.0f * this.density;
        this.spacing = 5.0f * this.density;
    }
    
    /**
     * From hidden this starts the fade-in. During state 3 it resets alpha to 1 and restarts the 3
     * s wait. It leaves states 1 and 2 alone.
     */
    public final void show() {
        if (this.state == 0) {
            this.setState(1);
        }
        else if (this.state == 3) {
            this.setState(3);
        }
    }
    
    final void setState(final int state) {
        if (state < 0 || state > 3) {
            return;
        }
        this.state = state;
        switch (this.state) {
            case 0: {
                this.handler.removeMessages(0);
                break;
            }
            case 1: {
                this.alpha = 0.0f;
                this.scheduleStep(0L);
                break;
            }
            case 2: {
                this.handler.removeMessages(0);
                break;
            }
            case 3: {
                this.alpha = 1.0f;
                this.scheduleStep(3000L);
                break;
            }
        }
    }

    
    
    
    /**
     * Removing the queued message first keeps at most one tick pending.
     */
    final void scheduleStep(final long delay) {
        this.handler.removeMessages(0);
        this.handler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + delay);
    }
    
    /**
     * If either list is empty, the previous sections stay. Titles are upper-cased and later
     * duplicates are skipped. All-digit titles merge into one "#" at the position of the first
     * numeric title. sectionPositionsList needs an entry for each index of sections: a,1,2,A,b at
     * 0,3,5,7,9 give A,#,B at 0,3,9.
     */
    public final void setSections(final List<String> sections, final List<Integer> sectionPositionsList) {
        if (sections.size() <= 0 || sectionPositionsList.size() <= 0) {
            return;
        }
        boolean hasHashSection = true;
        this.sectionTitles.clear();
        this.sectionPositions.clear();
        for (int i = 0; i < sections.size(); ++i) {
            final String upperCase = sections.get(i).toUpperCase();
            final boolean matches = upperCase.matches("^\\d+$");
            if (!this.sectionTitles.contains(upperCase)) {
                if (matches && hasHashSection) {
                    this.sectionTitles.add("#");
                    this.sectionPositions.add(sectionPositionsList.get(i));
                    hasHashSection = false;
                }
                else {
                    if (matches) {
                        continue;
                    }
                    this.sectionTitles.add(upperCase);
                    this.sectionPositions.add(sectionPositionsList.get(i));
                }
            }
        }
    }
    
    /**
     * Each tick scales the gap to 1 (fade-in) or alpha itself (fade-out) by 0.8, so each fade
     * takes 11 ticks (0.8^11 ≈ 0.086), about 110 ms.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (state) {
                case 0:
                default:
                    return;
                case 1:
                    alpha += (1.0f - alpha) * 0.2;
                    if (alpha > 0.9) {
                        alpha = 1.0f;
                        // setState(2) clears the queue, but the scheduleStep below queues a tick
                        // anyway, and that tick moves state 2 to 3.
                        setState(2);
                    }
                    recyclerView.invalidate();
                    scheduleStep(10L);
                    return;
                case 2:
                    setState(3);
                    return;
                case 3:
                    alpha -= alpha * 0.2;
                    if (alpha < 0.1) {
                        alpha = 0.0f;
                        setState(0);
                    }
                    recyclerView.invalidate();
                    scheduleStep(10L);
            }
        }
    };
    public List<Integer> itemPositions = new ArrayList<Integer>();
	public List<Integer> sectionPositions = new ArrayList<Integer>();
	/**
	 * Only the left edge bounds x. The y test includes both track edges.
	 */
	public final boolean isTouchOnTrack(float x, float y) {
        return x >= trackBounds.left && y >= trackBounds.top && y <= (trackBounds.top + trackBounds.height());
    }
	/**
	 * Only state 2 moves on to the timed fade-out.
	 */
	public final void hide() {
        if (state == 2) {
            setState(3);
        }
    }

}
