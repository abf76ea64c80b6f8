/*
 * Renders an icon-font glyph followed by a label, as a single spanned string. Attributes read from
 * XML, or later calls to setSymbol and setText(String), store the symbol and label and then
 * rebuild the spans through applySpans. setSymbolRelativeSize only stores the size, which the next
 * rebuild uses. Nothing is rebuilt while the symbol is null or empty.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;


/**
 * Source file for the custom class view "fontawesome".
 */
public class FontAwesomeTextView extends TextView {

    /**
     * These stay null when the view is built with the context-only constructor, until setSymbol or
     * setText(String) sets them.
     */
    String symbol;
    String label;
    float symbolSize = 1.0f;

    public FontAwesomeTextView(Context context) {
        super(context);
        readAttributes(null);
    }

    public FontAwesomeTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        readAttributes(attributeSet);
    }

    public FontAwesomeTextView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        readAttributes(attributeSet);
    }

    /** Uses the internal variables symbol and label as the incoming text inserted for both the symbol and label. */
    private void applySpans() {
        if (!TextUtils.isEmpty(symbol)) {
            if (label == null)
                label = "";

            // For a symbol of length 1 and the label "Map", the text is 5 characters: the glyph, a
            // space, then the label. The icon-font and size spans cover index 0 up to 1. The
            // sans-serif span starts at the space and runs for label.length() characters.
            Spannable text = new SpannableString(symbol + " " + label);
            text.setSpan(new FontSpan("sans-serif", TypefaceCache.getTypeface(getContext(), "fontawesome-webfont.ttf")), 0, symbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new RelativeSizeSpan(symbolSize), 0, symbol.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new TypefaceSpan("sans-serif"), symbol.length(), symbol.length() + label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // This passes a Spannable, so it resolves to TextView's CharSequence setText rather
            // than the String overload below, and does not recurse.
            setText(text);
        }
    }

    /** Reads the variable strings attached to the view to set the internal variables. */
    private void readAttributes(AttributeSet attributeSet) {
        if (attributeSet != null) {
            // Index 1 holds the symbol, index 0 the label and index 2 the relative size, which
            // defaults to 1.0 when unset.
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.FontAwesomeTextView);

            symbol = typedArray.getString(1);
            label = typedArray.getString(0);
            symbolSize = typedArray.getFloat(2, 1.0f);

            if (symbol == null)
                symbol = "";

            if (label == null)
                label = "";

            typedArray.recycle();
            applySpans();
        }
    }

    public String getLabel() {
        return label;
    }

    public float getSymbolRelativeSize() {
        return this.symbolSize;
    }

    /** Sets the symbol and updates the view. */
    public void setSymbol(String symbolUnicode) {
        this.symbol = symbolUnicode;
        applySpans();
    }

    /** Sets the relative size of the symbol; the view is not updated. */
    public void setSymbolRelativeSize(float symbolSize) {
        this.symbolSize = symbolSize;
    }

    /** Sets the label and updates the view. */
    public void setText(String labelUnicode) {
        this.label = labelUnicode;
        applySpans();
    }

    /**
     * The family passed to TypefaceSpan does not decide the rendering: both overrides put the
     * given typeface straight onto the paint, for drawing and for measuring alike.
     */
    public final class FontSpan extends TypefaceSpan
    {
        private final Typeface typeface;

        public FontSpan(String family, Typeface typeface)
        {
            super(family);
            this.typeface = typeface;
        }

        @Override
        public final void updateDrawState(TextPaint paint)
        {
            paint.setTypeface(typeface);
        }

        @Override
        public final void updateMeasureState(TextPaint paint)
        {
            paint.setTypeface(typeface);
        }
    }
}
