/*
 * Draws an alphabet index in a narrow track along the list's right edge and turns touches on that
 * track into jumps to section rows. The FastScroller holds the state that the view and the index
 * share. That state covers the track rectangle set on each size change, the section titles and
 * their row positions, the visibility state and alpha read while drawing, and the flag that marks
 * a drag begun on the track. Until the first size change the track is null, so drawing and touch
 * handling both fall back to the plain list.
 */
package com.dranovio.attendee.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A list with an alphabet index along its right edge. The index shows while the list scrolls or
 * the index is touched, and touching a letter jumps to the first row of that section.
 */
public class IndexableRecylerView extends RecyclerView {

    public FastScroller indexScroller;
    /**
     * Gates drawing, touch handling and show-on-scroll; only enableIndex changes it.
     */
    private boolean indexEnabled;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public IndexableRecylerView(Context context) {
        super(context);
        init(context);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexableRecylerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        indexScroller = new FastScroller(context, this);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The 12 is scaled by the screen density, so at a scaledDensity of 2.0 the titles are 24
        // px tall.
        textPaint.setTextSize(12f * indexScroller.scaledDensity);
    }

    /** Shows or hides the index. */
    public void enableIndex(boolean enabled) {
        indexEnabled = enabled;
        if (enabled) {
            indexScroller.show();
        } else {
            // State 0 is the value draw treats as hidden, so the index disappears at once instead
            // of fading.
            indexScroller.setState(0);
        }
        // Forces a redraw so the new enabled flag takes effect even when the list does not scroll.
        invalidate();
    }

    public void setIndexClickListener(FastScroller.Callback callback) {
        indexScroller.callback = callback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The track is one thumb plus padding on both sides wide. For example, with a thumbSize of
        // 20, a padding of 5, a spacing of 8 and w = 1080, it spans x 1042 to 1072, inset by
        // spacing from the top and bottom too.
        float width = indexScroller.thumbSize + 2 * indexScroller.padding;
        indexScroller.trackBounds = new RectF(w - width - indexScroller.spacing, indexScroller.spacing,
                w - indexScroller.spacing, h - indexScroller.spacing);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Every scroll step re-shows the index while it is enabled, so it stays up during a fling.
        if (indexEnabled) {
            indexScroller.show();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        RectF track = indexScroller.trackBounds;
        int count = indexScroller.sectionTitles.size();
        // Drawing after super.draw puts the titles over the rows; a zero count also keeps the band
        // division below from dividing by zero.
        if (!indexEnabled || track == null || count == 0 || indexScroller.state == 0) {
            return;
        }
        // The alpha is scaled to the paint's 0 to 255 range, so 0.5 gives 127.
        textPaint.setAlpha((int) (255 * indexScroller.alpha));
        // The track height minus padding is split into one equal band per title. For example, a
        // height of 540, a padding of 10 and 26 titles give bands of 20 px.
        float band = (track.height() - 2 * indexScroller.padding) / count;
        for (int i = 0; i < count; i++) {
            // The baseline sits half of the band plus the text size below the band's top, which
            // roughly centres the glyphs. With band 20 and text 24, title 0 lands at top + 10 +
            // 22.
            float y = track.top + indexScroller.padding + band * i + (band + textPaint.getTextSize()) / 2;
            canvas.drawText(indexScroller.sectionTitles.get(i), track.centerX(), y, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a measured track there is nothing to hit-test, so all touches go to the list.
        if (!indexEnabled || indexScroller.trackBounds == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press outside the track scrolls the list normally, and the later MOVE and UP
                // events of that gesture also pass through because scrolling stays false.
                if (!indexScroller.isTouchOnTrack(event.getX(), event.getY())) {
                    return super.onTouchEvent(event);
                }
                // The flag ties the later MOVE and UP events to a drag that began on the track.
                indexScroller.scrolling = true;
                indexScroller.show();
                // The jump happens on the press itself, not only when the finger moves.
                scrollToSection(indexScroller.sectionForY(event.getY()));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (indexScroller.scrolling) {
                    scrollToSection(indexScroller.sectionForY(event.getY()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (indexScroller.scrolling) {
                    indexScroller.scrolling = false;
                    // Ending the drag hides the index and clears the flag, so the next gesture
                    // starts fresh.
                    indexScroller.hide();
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void scrollToSection(int section) {
        // This drops sections outside sectionPositions, such as a y above or below the titles or
        // positions shorter than the titles.
        if (section < 0 || section >= indexScroller.sectionPositions.size()) {
            return;
        }
        // Records the section last jumped to on the shared scroller.
        indexScroller.lastSection = section;
        int position = indexScroller.sectionPositions.get(section);
        // With a LinearLayoutManager an offset of 0 pins the section's first row to the top; other
        // managers only scroll it into view.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
        } else {
            scrollToPosition(position);
        }
    }
}
