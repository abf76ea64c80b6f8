/*
 * Makes a linear RecyclerView wrap its content by measuring every item in onMeasure. Sizes add up
 * along the orientation, while the cross-axis size comes from the first item. An EXACTLY spec
 * replaces the total for that dimension.
 */
package com.dranovio.attendee.ui.helpers;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class CustomLinearLayoutManager extends LinearLayoutManager {
    
    private static final String TAG = CustomLinearLayoutManager.class.getSimpleName();
    /**
     * Scratch size reused across items and measure passes: width at index 0, height at index 1.
     */
    private int[] measuredSize = new int[2];

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    public CustomLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;

        int count = getItemCount();

        // There is no early stop, so every item is bound and measured on each pass.
        for(int i = 0; i < count; i++) {
            int widthDummySpec = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            int heightDummySpec = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);

            int[] result = measuredSize;

            // Any exception is swallowed, which leaves measuredSize holding the previous item's
            // values; those are then added again for this position.
            try {
                View view = recycler.getViewForPosition(i);
                if (view != null)
                {
                    final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

                    final int widthPadding = getPaddingLeft() + getPaddingRight();
                    final int heightPadding = getPaddingTop() + getPaddingBottom();

                    final int widthSpecMargin = ViewGroup.getChildMeasureSpec(widthDummySpec, widthPadding, lp.width);
                    final int heightSpecMargin = ViewGroup.getChildMeasureSpec(heightDummySpec, heightPadding, lp.height);

                    view.measure(widthSpecMargin, heightSpecMargin);

                    // Measured size plus margins
                    result[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                    result[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

                    // Recycle the scrap view.
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
            }

            // Orientation 0 is horizontal
            if (this.getOrientation() == 0)
            {
                // Example: three 100x40 items in a horizontal list give width 300 and height 40.
                width += measuredSize[0];
                if (i == 0)
                {
                    height = measuredSize[1];
                }
            }
            else
            {
                height += measuredSize[1];
                if (i == 0)
                {
                    width = measuredSize[0];
                }
            }
        }

        // Only EXACTLY replaces the total; AT_MOST and UNSPECIFIED keep the summed size without
        // capping it to the spec size.
        switch (widthMode)
        {
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
        }

        switch (heightMode)
        {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

}
