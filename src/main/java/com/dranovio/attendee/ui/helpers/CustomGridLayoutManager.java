/*
 * Lets a grid RecyclerView size itself to its content when its measure spec is not exact in both
 * directions. onMeasure measures one child per row or column through measureChild, adds up sizes
 * along the scrolling axis until the offered space is filled, and takes the cross-axis size from
 * the first position. The last measured size stays in cachedSizes and is reused for positions that
 * are not measured; before any measurement it is seeded from defaultSize. After measuring, it can
 * switch the attached view's overscroll between never and always, depending on whether the content
 * fits.
 */
package com.dranovio.attendee.ui.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import java.lang.reflect.Field;

public class CustomGridLayoutManager extends GridLayoutManager {

    /**
     * Last measured child size: width at index 0, height at index 1.
     */
    private final int[] cachedSizes = new int[2];
    /**
     * When set, children are not measured and the cached sizes are used instead.
     */
    private boolean measureVisibleOnly;
    /**
     * 0 is View.OVER_SCROLL_ALWAYS; only OVER_SCROLL_IF_CONTENT_SCROLLS makes onMeasure change the
     * view's mode.
     */
    private int overScrollMode = 0;
    private final Rect decorRect = new Rect();
    /**
     * Target of the overscroll changes; when null, onMeasure leaves overscroll alone.
     */
    private final RecyclerView recyclerView;
    /**
     * Item size along the scrolling axis used before any child has been measured.
     */
    private int defaultSize = 100;

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout,
            RecyclerView view, int defaultSize, boolean measureVisibleOnly, int overScrollMode) {
        super(context, spanCount, orientation, reverseLayout);
        recyclerView = view;
        this.defaultSize = defaultSize;
        this.measureVisibleOnly = measureVisibleOnly;
        this.overScrollMode = overScrollMode;
    }

    public CustomGridLayoutManager(Context context, int spanCount, RecyclerView view, int defaultSize,
            boolean measureVisibleOnly, int overScrollMode) {
        super(context, spanCount);
        recyclerView = view;
        this.defaultSize = defaultSize;
        this.measureVisibleOnly = measureVisibleOnly;
        this.overScrollMode = overScrollMode;
    }

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes,
            RecyclerView view, int defaultSize, boolean measureVisibleOnly, int overScrollMode) {
        super(context, attrs, defStyleAttr, defStyleRes);
        recyclerView = view;
        this.defaultSize = defaultSize;
        this.measureVisibleOnly = measureVisibleOnly;
        this.overScrollMode = overScrollMode;
    }

    /**
     * Keeps defaultSize at 100 and measureVisibleOnly false; the overscroll mode is read from the
     * view with ViewCompat.getOverScrollMode.
     */
    public CustomGridLayoutManager(RecyclerView view, int spanCount) {
        super(view.getContext(), spanCount);
        recyclerView = view;
        overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    /**
     * Writes the child's size, including decorations and margins, into measuredSize. If the
     * position has no view, getViewForPosition throws and measuredSize keeps its previous values,
     * so the caller reuses the last cached size. getChildMeasureSpec receives the canScroll flags,
     * so along the scrolling axis a wrap_content child is not limited by the parent.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int parentWidth, int parentHeight,
            int[] measuredSize) {
        View view;
        try {
            view = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        int horizontalMargin = layoutParams.leftMargin + layoutParams.rightMargin;
        int verticalMargin = layoutParams.topMargin + layoutParams.bottomMargin;
        // The flag is set before calculateItemDecorationsForChild(view, decorRect) reads the decoration for this view.
        disableDecorInsets(layoutParams);
        calculateItemDecorationsForChild(view, decorRect);
        int horizontalDecoration = getRightDecorationWidth(view) + getLeftDecorationWidth(view);
        int verticalDecoration = getTopDecorationHeight(view) + getBottomDecorationHeight(view);
        view.measure(getChildMeasureSpec(parentWidth, horizontalPadding + horizontalMargin + horizontalDecoration, layoutParams.width, canScrollHorizontally()),
                getChildMeasureSpec(parentHeight, verticalPadding + verticalMargin + verticalDecoration, layoutParams.height, canScrollVertically()));
        measuredSize[0] = getDecoratedMeasuredWidth(view) + layoutParams.leftMargin + layoutParams.rightMargin;
        measuredSize[1] = getDecoratedMeasuredHeight(view) + layoutParams.bottomMargin + layoutParams.topMargin;
        // Marks the insets dirty again so the normal layout pass recomputes them instead of
        // reusing the values from this measurement.
        disableDecorInsets(layoutParams);
        // Returns the view to the pool so the real layout can reuse it.
        recycler.recycleView(view);
    }

    /**
     * Sets the layout params' flag field "mInsetsDirty" through reflection; stops trying after the first failure.
     */
    private static void disableDecorInsets(RecyclerView.LayoutParams layoutParams) {
        // Both flags are static, so one failure turns this off for every instance.
        if (!reflectionAvailable) {
            return;
        }
        try {
            // The Field is looked up once and shared by all later calls.
            if (insetsField == null) {
                insetsField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsField.setAccessible(true);
            }
            insetsField.set(layoutParams, Boolean.valueOf(true));
            return;
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) { }
        reflectionAvailable = false;
    }

    @Override
    public final void setOrientation(int orientation) {
        // An orientation change swaps which cached entry is the scrolling size, so both are
        // cleared and reseeded from defaultSize on the next measure. The null check covers calls
        // made while the superclass constructor runs, before cachedSizes has been assigned.
        if (cachedSizes != null && orientation != super.getOrientation()) {
            cachedSizes[0] = 0;
            cachedSizes[1] = 0;
        }
        super.setOrientation(orientation);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        boolean hasWidthSize = widthMode != View.MeasureSpec.UNSPECIFIED;
        boolean hasHeightSize = heightMode != View.MeasureSpec.UNSPECIFIED;
        boolean exactWidth = widthMode == View.MeasureSpec.EXACTLY;
        boolean exactHeight = heightMode == View.MeasureSpec.EXACTLY;
        int unspecifiedSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // When both dimensions are exact, the superclass measure is used unchanged.
        if (!exactWidth || !exactHeight) {
            // Orientation 1 is vertical
            boolean vertical = this.getOrientation() == 1;
            // Seeds the cache once. For a vertical grid the width is the offered width and each
            // row is defaultSize tall; a horizontal grid does the reverse.
            if (cachedSizes[0] == 0 && cachedSizes[1] == 0) {
                if (vertical) {
                    cachedSizes[0] = widthSize;
                    cachedSizes[1] = defaultSize;
                } else {
                    cachedSizes[0] = defaultSize;
                    cachedSizes[1] = heightSize;
                }
            }
            int width = 0;
            int height = 0;
            // Drops scrapped and cached views before fresh ones are fetched for measuring.
            recycler.clear();
            int stateItemCount = state.getItemCount();
            int itemCount = getItemCount();
            // Advances b positions per step, so each pass adds one row or column. Positions at or
            // past state.getItemCount(), or all of them when measureVisibleOnly is set, reuse the last cached
            // size.
            for (int position = 0; position < itemCount; position += getSpanCount()) {
                if (vertical) {
                    if (!measureVisibleOnly && position < stateItemCount) {
                        measureChild(recycler, position, widthSize, unspecifiedSpec, cachedSizes);
                    }
                    height += cachedSizes[1];
                    if (position == 0) {
                        width = cachedSizes[0];
                    }
                    // Stops once the rows fill the offered height. Example: spanCount 3, 10 items,
                    // each row 120 tall and AT_MOST 500. Positions 0, 3, 6 and 9 give 120, 240,
                    // 360 and 480, and the loop ends at 480 without breaking.
                    if (hasHeightSize && height >= heightSize) {
                        break;
                    }
                } else {
                    if (!measureVisibleOnly && position < stateItemCount) {
                        measureChild(recycler, position, unspecifiedSpec, heightSize, cachedSizes);
                    }
                    width += cachedSizes[0];
                    if (position == 0) {
                        height = cachedSizes[1];
                    }
                    if (hasWidthSize && width >= widthSize) {
                        break;
                    }
                }
            }

            // A non-exact dimension is the content plus padding, capped at the spec size when the
            // spec gives one.
            int measuredWidth;
            if (exactWidth) {
                measuredWidth = widthSize;
            } else {
                measuredWidth = getPaddingLeft() + getPaddingRight() + width;
                if (hasWidthSize) {
                    measuredWidth = Math.min(measuredWidth, widthSize);
                }
            }
            int measuredHeight;
            if (exactHeight) {
                measuredHeight = heightSize;
            } else {
                measuredHeight = getPaddingTop() + getPaddingBottom() + height;
                if (hasHeightSize) {
                    measuredHeight = Math.min(measuredHeight, heightSize);
                }
            }
            setMeasuredDimension(measuredWidth, measuredHeight);

            // Turn off overscroll when the content fits into the available space
            if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
                // Content fits when the scrolling-axis size stays below the offered size, or when
                // there is no limit. In the example above, with no padding, 480 < 500, so
                // overscroll becomes never.
                boolean fits = vertical && (!hasHeightSize || measuredHeight < heightSize)
                        || !vertical && (!hasWidthSize || measuredWidth < widthSize);
                ViewCompat.setOverScrollMode(recyclerView, fits ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
            }
            return;
        }
        super.onMeasure(recycler, state, widthSpec, heightSpec);
    }

    /**
     * Shared by all instances and managed by disableDecorInsets.
     */
    private static Field insetsField = null;
    private static boolean reflectionAvailable = true;

}
