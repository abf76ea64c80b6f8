/*
 * Builds a collapsible text block: a text view shows HTML-formatted text clamped to three lines
 * with an end ellipsis, and a tap anywhere on this layout toggles between that and the full text.
 * The expanded flag flips on every updateExpansion call, so setText resets it to false before its
 * delayed collapse; each later click then alternates between expand and collapse. onMeasure
 * separately reveals the handle image once the text is taller than 200 pixels.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

/**
 * Source file for the custom class view "expandable textview".
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    private TextView textView;
    private ImageView handleView;
    private boolean expanded = false;

    /**
     * Delegates to the attribute constructor, so an instance made here also inflates the layout
     * and has its text and handle view.
     */
    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.textview_collapsible, this);
        // Index 0 of the CollapsibleTextView styleable is read as the initial HTML text, and the
        // array is recycled once the views are found.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CollapsibleTextView, 0, 0);

        textView = (TextView) findViewById(R.id.tvCollapsible);
        if (typedArray.getString(0) != null) {
            textView.setText(Html.fromHtml(typedArray.getString(0)));
        }
        handleView = (ImageView) findViewById(R.id.tvCollapsibleHandle);
        typedArray.recycle();
        setOnClickListener(this);
    }

    /**
     * Only text laid out in more than one line gets a visible handle. The text expands fully only
     * when this is called from a click while expanded is true; every other call clamps it to three
     * lines. After setText, the delayed call collapses and sets expanded to true, the first click
     * expands and sets it to false, and the second click collapses again.
     */
    private void updateExpansion(boolean clicked) {
        if (textView.getLineCount() > 1) {
            handleView.setVisibility(VISIBLE);
            if (clicked && expanded) {
                handleView.setImageResource(R.drawable.ic_collapse_small_holo_light);
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
            } else {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(3);
                handleView.setImageResource(R.drawable.ic_expand_small_holo_light);
            }
        } else {
            handleView.setVisibility(GONE);
        }
        // This flip happens even when the handle was hidden for one-line text.
        expanded = !expanded;
    }

    @Override
    public void onClick(View view) {
        updateExpansion(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec,heightSpec);
        TextView temp = textView;
        int lineCount = temp.getLineCount();
        // getLineTop(lineCount) is the top of the line after the last one, which is the bottom of
        // the text. Adding both compound paddings then gives the full text height compared below.
        int textTopY = temp.getLayout().getLineTop(lineCount);
        int textBottomPadding = temp.getCompoundPaddingBottom();
        int topPadding = temp.getCompoundPaddingTop();
        int textHeight = textTopY + topPadding + textBottomPadding;
        int availableHeight = 200;
        if (textHeight > availableHeight) {
            // -- display expand/collapse handle
            handleView.setVisibility(VISIBLE);
        }
    }

    /** Sets the content and updates view before collapsing the view. */
    public void setText(String text) {
        textView.setText(Html.fromHtml(text));
        // Change state to collapsed after a short delay
        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        // Resetting first means updateExpansion collapses the text and then leaves
                        // expanded true, so the next click expands it.
                        expanded = false;
                        updateExpansion(false);
                    }

                }, 500);
    }
}
