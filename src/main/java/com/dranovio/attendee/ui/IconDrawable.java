/*
 * Draws a short string, set with setText, as a Drawable using the font file bundled in assets. The
 * constructor reads size, style and color from the theme's text appearance into a shared
 * TextPaint. Each setter that changes the size, typeface or text rebuilds a single-line
 * StaticLayout through updateLayout, and the layout's size becomes the intrinsic width and height.
 * The color follows the drawable state through a ColorStateList, and draw renders the cached
 * layout at the top-left corner of the bounds.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

public final class IconDrawable extends Drawable
{
  
  private static final int[] TEXT_APPEARANCE_ATTRS = new int[] {
    android.R.attr.textAppearance
  };
  
  /**
   * getIndex on the array obtained with these attributes returns positions in this array, so the
   * switch cases 0 to 3 depend on this exact order.
   */
  private static final int[] TEXT_ATTRS = new int[] {
    android.R.attr.textSize,
    android.R.attr.typeface,
    android.R.attr.textStyle,
    android.R.attr.textColor
  };
  
  private Layout.Alignment alignment;
  private Rect bounds;
  private ColorStateList colors;
  private TextPaint paint;
  private Path path;
  private Resources resources;
  private CharSequence text = "";
  private StaticLayout layout;
  
  public IconDrawable(Context context)
  {
    this.alignment = Layout.Alignment.ALIGN_NORMAL;
    this.resources = context.getResources();
    this.bounds = new Rect();
    this.paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    this.paint.density = this.resources.getDisplayMetrics().density;

    this.paint.setDither(true);
    
    
    // This is the fallback in raw pixels when the text appearance sets no size. It is applied
    // through setTextSizePx, so it is not scaled.
    int textSize = 15;
    int textStyle = -1;
    int typefaceIndex = -1;
    ColorStateList textColors = null;
    
    // Two lookups are needed because textAppearance is only a reference: the theme gives the
    // style's resource id, and that style is then queried for TEXT_ATTRS. A result of -1 means the
    // theme has no such attribute.
    TypedArray a = context.getTheme().obtainStyledAttributes(TEXT_APPEARANCE_ATTRS);
    int textAppearanceId = a.getResourceId(0, -1);
    a.recycle();
    a = textAppearanceId != -1 ? context.obtainStyledAttributes(textAppearanceId, TEXT_ATTRS) : null;
    if (a != null)
    {
      for (int i = 0; i < a.getIndexCount(); ++i)
      {
        int attr = a.getIndex(i);
        switch (attr)
        {
          case 0: // android.R.attr.textSize:
            textSize = a.getDimensionPixelSize(attr, textSize);
            break;
          case 1: // android.R.attr.typeface:
            typefaceIndex = a.getInt(attr, typefaceIndex);
            break;
          case 2: // android.R.attr.textStyle:
            textStyle = a.getInt(attr, textStyle);
            break;
          case 3: // android.R.attr.textColor:
            textColors = a.getColorStateList(attr);
            break;
        }
      }
      a.recycle();
    }
    if (textColors == null) {
      textColors = ColorStateList.valueOf(Color.BLACK);
    }
    setTextColors(textColors);
    setTextSizePx(textSize);
    
    Typeface assetFont = Typeface.createFromAsset(context.getAssets(), "fonts/fontawesome-webfont.ttf");
    Typeface typeface = null;
    
    // Only a positive textStyle (bold, italic or both) derives a styled typeface; 0 or an absent
    // style uses the asset font as it is.
    if (textStyle > 0)
    {
      if (assetFont == null) {
        typeface = Typeface.defaultFromStyle(textStyle);
      } else {
        typeface = Typeface.create(assetFont, textStyle);
      }
         setTypeface(typeface);


      // Simulate the parts of the requested style the font itself lacks
      int typefaceStyle = typeface != null ? typeface.getStyle() : 0;
      // Example: textStyle BOLD|ITALIC is 3. If the created typeface reports BOLD (1), need is 3 &
      // ~1 = 2, so italic is faked with a -0.25 skew and fake bold stays off.
      int need = textStyle & ~typefaceStyle;
      paint.setFakeBoldText((need & Typeface.BOLD) != 0);
      paint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);
    }
    else
    {
     
      paint.setFakeBoldText(false);
      paint.setTextSkewX(0);
     setTypeface(assetFont);

    }
    
  }
  
  private void setTextColors(ColorStateList colors)
  {
    this.colors = colors;
    updateColorForState(getState());
  }
  
  private void setTextSizePx(float size)
  {
    if (size != paint.getTextSize())
    {
      paint.setTextSize(size);
      updateLayout();
    }
  }

/**
 * With a path set, no layout is kept and the bounds are emptied, so both intrinsic sizes report -1
 * and draw uses the path instead.
 */
private void updateLayout()
{
  if (path != null)
  {
    layout = null;
    bounds.setEmpty();
  }
  else
  {
    // The width is the unwrapped text width rounded up, so the whole string fits on one line; for
    // example, 23.4 px gives a 24 px wide layout.
    double textWidth = Math.ceil(Layout.getDesiredWidth(text, paint));
    layout = new StaticLayout(text, paint, (int)textWidth, alignment, 1, 0, false);
    bounds.set(0, 0, layout.getWidth(), layout.getHeight());
  }
  invalidateSelf();
}

  public void setTextSize(float size)
  {
    // The size is in sp, so it follows the user's font scale. For
    // example, 10 sp at density 2 and scale 1 gives 20 px.
    setTextSizePx(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, resources.getDisplayMetrics()));
  }
  
  public void setTextColor(int color)
  {
    setTextColors(ColorStateList.valueOf(color));
  }
  
  public void setTypeface(Typeface typeface)
  {
    if (paint.getTypeface() != typeface)
    {
      paint.setTypeface(typeface);
      updateLayout();
    }
  }

  /**
   * null is stored as the empty string, so getDesiredWidth and StaticLayout always receive text.
   */
  public void setText(CharSequence newText)
  {
    text = (newText == null ? "" : newText);
    updateLayout();
  }
  
  public void draw(Canvas canvas)
  {
    Rect bounds = getBounds();
    // Restoring to the saved count keeps the translation from affecting later drawing on the same
    // canvas.
    int saveCount = canvas.save();
    canvas.translate(bounds.left, bounds.top);
    
    if (path == null)
    {
      this.layout.draw(canvas);
    }
    else
    {
        canvas.drawTextOnPath(text.toString(), path, 0, 0, paint);
    }
    
    canvas.restoreToCount(saveCount);
  }
  
  public int getIntrinsicHeight()
  {
    return this.bounds.isEmpty() ? -1 : this.bounds.bottom - this.bounds.top;
  }
  
  public int getIntrinsicWidth()
  {
    return this.bounds.isEmpty() ? -1 : this.bounds.right - this.bounds.left;
  }
  
  public int getOpacity()
  {
    return this.paint.getAlpha();
  }
  
  public boolean isStateful()
  {
    return this.colors.isStateful();
  }
  
  /**
   * This rectangle is the one updateLayout sizes, so after bounds are assigned, the intrinsic size
   * reports the assigned bounds until the layout is rebuilt.
   */
  protected void onBoundsChange(Rect bound)
  {
    this.bounds.set(bound);
  }
  
  protected boolean onStateChange(int[] states)
  {
    return updateColorForState(states);
  }
  
  /**
   * Returns true only when the resolved color differs from the paint's, which tells Drawable that
   * a redraw is needed. A state with no match falls back to -1, which as a color int is opaque
   * white.
   */
  private boolean updateColorForState(int[] stateSet)
  {
    boolean valueChanged = false;
    int previousColor = this.paint.getColor();
    int newColor = this.colors.getColorForState(stateSet, -1);
    if (previousColor != newColor)
    {
      this.paint.setColor(newColor);
      valueChanged = true;
    }
    return valueChanged;
  }

  public void setAlpha(int alpha)
  {
    if (this.paint.getAlpha() != alpha)
      this.paint.setAlpha(alpha);
  }


  public void setColorFilter(ColorFilter filter)
  {
    if (this.paint.getColorFilter() != filter)
      this.paint.setColorFilter(filter);
  }
}
