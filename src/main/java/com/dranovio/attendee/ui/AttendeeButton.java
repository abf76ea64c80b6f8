/*
 * Android button that draws an icon beside its label as a compound drawable. The icon is text
 * passed through Html.fromHtml into an IconDrawable. Each constructor runs applyAttributes, which
 * first sets a default color and then, when XML attributes are given, places an icon on the left,
 * top or right. Every icon setter builds a new IconDrawable and replaces all four compound
 * drawables, so an icon set earlier in another position is cleared. drawableColor is read only by
 * setIconTop, so call setDrawableColor first for it to affect that icon.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.dranovio.csattendee.e685a.R;

/**
 * Button class for displaying icon and text for a button, with styling.
 */
public class AttendeeButton extends AppCompatButton {

	/**
	 * Icon color used by setIconTop; changing it later does not recolor an icon that is already
	 * set.
	 */
	private int drawableColor;

	public AttendeeButton(Context context) {
	    super(context); 
		applyAttributes(context, null);
	}
	
	public AttendeeButton(Context context, AttributeSet attr) {
	    super(context, attr);
		applyAttributes(context, attr);
	}
	
	public AttendeeButton(Context context, AttributeSet attr, int defStyle) {
	    super(context, attr, defStyle); 
		applyAttributes(context, attr);
	}

 	private void applyAttributes(Context context, AttributeSet attrs) {
        // Runs before any attribute is read, so a button created without attrs still gets a
        // defined icon and label color.
        setDrawableColor(getResources().getColor(R.color.icon_color));

 		if (attrs != null) {
			// Values are read by index: 0 icon text, 1 color resource, 2 size (default 16), 3
			// position (default 0). The array is recycled right after, so all four are held in
			// locals first.
			TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontAwesomeTextView);

			String icon = typedArray.getString(0);
			int color = typedArray.getResourceId(1, R.color.icon_color);
			float size = typedArray.getFloat(2, 16);
			int iconPosition = typedArray.getInt(3, 0);
            typedArray.recycle();

 			if (!TextUtils.isEmpty(icon)) {
                // Position 0 puts the icon left, 1 top and 2 right; any other value adds no icon.
                // For position 1 the same size goes to icon and label, so the default gives a 16sp
                // label.
                if (iconPosition == 0) {
                    setIconLeftWithSize(icon, context, getResources().getColor(color), size);
                } else if (iconPosition == 1) {
                    setIconTopStyled(icon, context, getResources().getColor(color), size, size, null);
                } else if (iconPosition == 2) {
                    IconDrawable iconDrawable = new IconDrawable(context);
                    iconDrawable.setText(Html.fromHtml(icon));
                    iconDrawable.setTextColor(getResources().getColor(color));
                    iconDrawable.setTextSize(size);
                    setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
                }
 			}
 		}
	}

	public final void setIconTop(String icon, Context context) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        iconDrawable.setTextSize(16);
        // The icon takes drawableColor, while the label keeps its current color and is resized to
        // 12sp.
        iconDrawable.setTextColor(this.drawableColor);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
	}


	/**
	 * Same as setIconTop, but the given color goes to both icon and label and drawableColor is
	 * ignored.
	 */
	public final void setIconTopWithColor(String icon, Context context, int color) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        iconDrawable.setTextSize(16);
        iconDrawable.setTextColor(color);      
        setTextColor(color);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
	}
	
	public final void setIconLeftWithSize(String icon, Context context, int color, float textSize) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        iconDrawable.setTextColor(color);
        iconDrawable.setTextSize(textSize);
        setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
	}
	
	public final void setIconTopStyled(String icon, Context context, int color, float textSize, float iconSize, Typeface tf) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        iconDrawable.setTextColor(color);
        iconDrawable.setTextSize(iconSize);
 		if (tf != null) {
            iconDrawable.setTypeface(tf);
 		}
        setTextColor(color);
        // textSize sizes the label in sp, while iconSize goes to the drawable, so the two can
        // differ.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
 		invalidate();
	}

    public final void setIconLeftStyled(String icon, Context context, int color, Typeface tf) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        iconDrawable.setTextSize(18);
        iconDrawable.setTextColor(color);
        if (tf != null) {
            iconDrawable.setTypeface(tf);
		}
        setTextColor(color);
        setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		invalidate();
	}

	public final void setIconLeftWithHexColor(String icon, Context context, String hexColor) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, such as
        // one without the leading '#'.
        iconDrawable.setTextColor(Color.parseColor(hexColor));
        iconDrawable.setTextSize(10);
        setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
	}


	public final void setIconTopDefaultFont(String icon, Context context, int color) {
        // Delegates to setIconLeftStyled with a null typeface, so the icon goes on the left at
        // size 18 and the label takes the same color.
        setIconLeftStyled(icon, context, color, null);
	}
  
    public final void setIconRight(String icon, Context context, int color) {
        IconDrawable iconDrawable = new IconDrawable(context);
        iconDrawable.setText(Html.fromHtml(icon));
        iconDrawable.setTextSize(18);
        iconDrawable.setTextColor(color);
        setTextColor(color);
        setCompoundDrawablesWithIntrinsicBounds(null, null, iconDrawable, null);
    }

	public void setDrawableColor(int drawableColor) {
		this.drawableColor = drawableColor;
        // Also colors the label, so calling this after an icon setter overrides that setter's
        // label color but not its icon color.
        setTextColor(drawableColor);
        invalidate();
    }

    public void setDrawableTop(Drawable iconDrawable) {
    	setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
	}
}
