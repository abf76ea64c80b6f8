/*
 * Lays out a wrapping group of pill-shaped filter bubbles, one child view for each item of a
 * BubbleAdapter. The view observes its adapter. setAdapter and every adapter notification call
 * rebuildBubbles, which discards all children and builds a fresh view for each non-null item, with
 * a built-in or inflated layout, a state background and a label. onMeasure packs the visible
 * children left to right, starts a new row when the next child would pass the width, and stores
 * each row's height in rowHeights. onLayout reuses those heights to place the children and
 * attaches click handlers that report the tapped item to the FilterCallback. Most getters and
 * setters just forward to fields on the adapter.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BubbleView extends ViewGroup implements Observer {
	
	/**
	 * Tallest child height recorded during layout. The getter adds 15 to it, so onLayout raises it
	 * only when a child is more than 15 pixels taller than the stored value.
	 */
	private int bubbleItemHeight = 0;
	private FilterCallback bubbleClickListener;
	private BubbleAdapter adapter;
	/**
	 * Height of each row, top to bottom, filled by onMeasure and read by onLayout, so onLayout
	 * needs a measure pass first for these indices to exist.
	 */
	private List<Integer> rowHeights;

	public BubbleView(Context context) {
		super(context);
		init(context);
	}

	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BubbleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Installs a default adapter whose color and layout hooks return 0, so each bubble falls back
	 * to the adapter's grayColor and bubbleLayoutRes, and whose bindItem does nothing.
	 */
	private void init(Context context) {
		rowHeights = new ArrayList<Integer>();
		setAdapter(new BubbleAdapter(context) {

			@Override
			public final int getItemColor(int position) {
				return 0;
			}

			@Override
			public final int getItemLayout(int position) {
				return 0;
			}

			@Override
			public final void bindItem(View view, int position) {

			}
		});
	}

	/**
	 * Children carry MarginLayoutParams because onMeasure and onLayout cast to that type.
	 * Inflating with this view as parent in rebuildBubbles goes through the AttributeSet overload.
	 */
	@Override
	protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	public BubbleAdapter getAdapter() {
		return adapter;
	}

	public int getBubbleBackgroundColor() {
		return adapter.grayColor;
	}

	public int getBubbleBackgroundColorSelected() {
		return adapter.primaryColor;
	}

	/**
	 * Reports the stored height plus a fixed 15.
	 */
	public int getBubbleItemHeight() {
		return bubbleItemHeight + 15;
	}

	public int getBubbleLayoutRes() {
		return adapter.bubbleLayoutRes;
	}

	public List<ItemLabels> getBubbleList() {
		return adapter.items;
	}

	public int getBubblePadding() {
		return adapter.bubblePadding;
	}

	public int getBubbleSidePadding() {
		return adapter.bubbleSidePadding;
	}

	public int getBubbleSpacing() {
		return adapter.bubbleSpacing;
	}

	public int getBubbleTextSize() {
		return adapter.bubbleTextSize;
	}

	public int getLineSpacing() {
		return adapter.bubbleLineSpacing;
	}

	/**
	 * Places the children in the same order, and with the same wrap test, as onMeasure, so the
	 * n-th wrap moves down by the row height stored at that index. childLeft tracks the right edge
	 * of the current child, and the child is placed starting at childLeft minus its width. Child i
	 * is paired with adapter item i for the click handler.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (adapter != null) {
			int maxWidth = getMeasuredWidth();
			int childLeft = getPaddingLeft();
			int childTop = getPaddingTop();
			int count = getChildCount();
			// Starts from the first row's height; if no rows were recorded, the offset is 0.
			int currentRowHeight = rowHeights.size() > 0 ? rowHeights.get(0) : 0;
			int rowCount = 0;
			for (int i = 0; i < count; i++) {
				final ItemLabels item = adapter.items.get(i);
				View child = getChildAt(i);
				MarginLayoutParams margin = (MarginLayoutParams) child.getLayoutParams();
				if (child.getVisibility() == GONE) {
					continue;
				}
				int childWidth = child.getMeasuredWidth() + margin.leftMargin + margin.rightMargin;
				int childHeight = child.getMeasuredHeight() + margin.topMargin + margin.bottomMargin;
				// A child wider than the view widens the limit, so the wrap test still fits it
				// alone on a row.
				if (childWidth > maxWidth) {
					maxWidth = childWidth;
				}
				// On a wrap, childLeft jumps to the left padding plus this child's width, the top
				// moves down by the finished row's height, and the next row's height is read.
				if (childLeft + childWidth + getPaddingRight() > maxWidth) {
					childLeft = getPaddingLeft() + childWidth;
					childTop += currentRowHeight;
					++rowCount;
					currentRowHeight = rowHeights.get(rowCount);
				} else {
					childLeft += childWidth;
				}
				child.layout(childLeft - childWidth + margin.leftMargin, childTop + margin.topMargin, childLeft - margin.rightMargin, childTop + childHeight - margin.bottomMargin);
				if (getBubbleItemHeight() < childHeight) {
					setBubbleItemHeight(childHeight);
				}
				// A new handler is attached on every layout pass and replaces the previous one. A
				// tap passes this child's item to onSelect and then calls onClear.
				if (bubbleClickListener != null) {
					child.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							bubbleClickListener.onSelect(item);
							bubbleClickListener.onClear();
						}
					});
				}
			}
		}
	}

	/**
	 * Measures the children with the parent's specs, then runs the same left-to-right packing as
	 * onLayout. Example: width 300, no padding, and three children 120 wide and 40 tall with no
	 * margins. The first two fit (120, then 240). The third gives 360 > 300, so row 40 is closed
	 * and a new row starts. As the last child it closes that row too, giving rowHeights [40, 40]
	 * and a height of 80.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		// Cleared on each pass so heights from an earlier measure never reach layout.
		rowHeights.clear();
		int width = 0;
		int height = 0;
		// The measured width from super.onMeasure is the row limit; it grows only when a single
		// child is wider.
		int maxWidth = getMeasuredWidth();
		height += getPaddingTop() + getPaddingBottom();
		int rowHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			MarginLayoutParams margin = (MarginLayoutParams) child.getLayoutParams();
			// The last child closes the open row even when it is GONE, so the final row is
			// recorded once.
			boolean doLoop = i == count - 1;
			if (child.getVisibility() == GONE) {
				if (doLoop) {
					rowHeights.add(rowHeight);
				}
				continue;
			}
			int childWidth = child.getMeasuredWidth() + margin.leftMargin + margin.rightMargin;
			// The bottom margin is added to the row height below, so each row height includes both
			// vertical margins.
			int childHeight = child.getMeasuredHeight() + margin.topMargin;
			if (childWidth > maxWidth) {
				maxWidth = childWidth;
			}
			if (width + childWidth + getPaddingLeft() + getPaddingRight() > maxWidth) {
				rowHeights.add(rowHeight);
				width = childWidth;
				rowHeight = childHeight + margin.bottomMargin;
			} else {
				width += childWidth;
				rowHeight = Math.max(rowHeight, childHeight + margin.bottomMargin);
			}
			if (doLoop) {
				rowHeights.add(rowHeight);
			}
		}
		for (Integer h : rowHeights) {
			height += h;
		}
		// Width is the row limit, not the widest row. Height is the padding plus all row heights.
		setMeasuredDimension(maxWidth, height);
	}

	/**
	 * Removes any other observers of the new adapter so this view is its only observer, then
	 * rebuilds the children at once.
	 */
	public void setAdapter(BubbleAdapter adapter) {
		this.adapter = adapter;
		this.adapter.deleteObservers();
		this.adapter.addObserver(this);
		rebuildBubbles();
	}

	/**
	 * The style setters only write to the adapter. They take effect at the next rebuild, which
	 * setAdapter or an adapter notification triggers.
	 */
	public void setBubbleBackgroundColor(int res) {
		adapter.grayColor = res;
	}

	public void setBubbleBackgroundColorSelected(int res) {
		adapter.primaryColor = res;
	}

	public void setBubbleBackgroundRes(int res) {
		adapter.bubbleBackgroundRes = res;
	}

	public void setBubbleItemHeight(int height) {
		this.bubbleItemHeight = height;
	}

	public void setBubbleLayoutRes(int res) {
		adapter.bubbleLayoutRes = res;
	}

	/**
	 * Logs each item. For a non-empty list it then appends a "CLEAR ALL" bubble to the caller's
	 * own list before handing it to the adapter; an empty list gets no clear bubble.
	 */
	public void setBubbleList(List<ItemLabels> items) {
		for (int i = 0; i < items.size(); i++) {
			Log.e("Bubble Item", "" + items.get(i));
		}
		if (items.size()>0)
			items.add(new FilterBubble("CLEAR ALL","",""));
		adapter.setItems(items);
	}

	public void setBubblePadding(int bubblePadding) {
		adapter.bubblePadding = bubblePadding;
	}

	public void setBubbleSidePadding(int bubbleSidePadding) {
		adapter.bubbleSidePadding = bubbleSidePadding;
	}

	public void setBubbleSpacing(int bubbleSpacing) {
		adapter.bubbleSpacing = bubbleSpacing;
	}

	public void setBubbleTextSize(int bubbleTextSize) {
		adapter.bubbleTextSize = bubbleTextSize;
	}

	public void setHasBackground(boolean hasBackground) {
		adapter.hasBackground = hasBackground;
	}

	public void setLineSpacing(int lineSpacing) {
		adapter.bubbleLineSpacing = lineSpacing;
	}

	/**
	 * Read at each layout to attach click handlers. The clickable and focusable flags, though, are
	 * set only when a rebuild runs while a listener is present.
	 */
	public void setOnBubbleClickListener(FilterCallback onBubbleClickListener) {
		this.bubbleClickListener = onBubbleClickListener;
	}

	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
	}

	public void setToleratingDuplicate(boolean tolerateDuplicate) {
		adapter.tolerateDuplicate = tolerateDuplicate;
	}

	/**
	 * Called through the adapter's Observable notification; any change rebuilds every child.
	 */
	@Override
	public void update(Observable observable, Object data) {
		rebuildBubbles();
	}

	/**
	 * Null items produce no child. invalidate at the end requests a redraw after the children are
	 * replaced.
	 */
	private void rebuildBubbles() {
		if (adapter != null) {
			removeAllViews();
			for (int i = 0; i < adapter.size(); i++) {
				ItemLabels o = adapter.getItem(i);
				View v = null;
				if (o != null) {
					// A per-item layout wins. Otherwise the adapter's bubbleLayoutRes is used as the
					// layout resource, and 0 means a view built in code.
					int layout = adapter.getItemLayout(i) != 0 ? adapter.getItemLayout(i) : adapter.bubbleLayoutRes;
					// A non-zero bubbleBackgroundRes is loaded as a drawable resource; 0 builds the
					// pill-shaped state drawable below.
					Drawable background = adapter.bubbleBackgroundRes != 0 ? adapter.context.getResources().getDrawable(adapter.bubbleBackgroundRes) : null;
					// Pill background: pressed and focused states show primaryColor, all other
					// states show the item color or grayColor. A radius of 100 fully rounds the
					// ends of bubbles up to 200 pixels tall.
					if (adapter.bubbleBackgroundRes == 0) {
						int normalColor = adapter.getItemColor(i) != 0 ? adapter.getItemColor(i) : adapter.grayColor;
						int pressedColor = adapter.primaryColor;
						GradientDrawable drawable = new GradientDrawable();
						drawable.setShape(GradientDrawable.RECTANGLE);
						drawable.setCornerRadius(100f);
						drawable.setColor(normalColor);
						GradientDrawable drawable2 = new GradientDrawable();
						drawable2.setShape(GradientDrawable.RECTANGLE);
						drawable2.setCornerRadius(100f);
						drawable2.setColor(pressedColor);
						StateListDrawable states = new StateListDrawable();
						// StateListDrawable uses the first matching entry, so the WILD_CARD entry
						// must come last or it would hide the pressed and focused states.
						states.addState(new int[] { android.R.attr.state_pressed }, drawable2);
						states.addState(new int[] { android.R.attr.state_focused }, drawable2);
						states.addState(StateSet.WILD_CARD, drawable);
						background = states;
					}
					// The built-in bubble is a horizontal LinearLayout with bubbleSpacing as its
					// right margin and bubbleLineSpacing as its bottom margin. It holds a TextView
					// with id text1 so the label step below finds it.
					if (layout == 0) {
						android.widget.LinearLayout.LayoutParams llParams = new android.widget.LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						llParams.setMargins(0, 0, adapter.bubbleSpacing, adapter.bubbleLineSpacing);
						v = new LinearLayout(adapter.context);
						v.setLayoutParams(llParams);
						((LinearLayout) v).setOrientation(LinearLayout.HORIZONTAL);
						((LinearLayout) v).setGravity(Gravity.CENTER_VERTICAL);
						v.setPadding(adapter.bubbleSidePadding, adapter.bubblePadding, adapter.bubbleSidePadding, adapter.bubblePadding);
						TextView text = new TextView(adapter.context);
						text.setId(android.R.id.text1);
						((LinearLayout) v).addView(text);
					} else {
						// Inflating with this view as parent, but not attached, gives the view
						// MarginLayoutParams read from XML. A right or bottom margin of 0 or less
						// is replaced by bubbleSpacing or bubbleLineSpacing.
						v = adapter.inflater.inflate(layout, this, false);
						MarginLayoutParams llParams = (MarginLayoutParams) v.getLayoutParams();
						llParams.setMargins(llParams.leftMargin, llParams.topMargin, llParams.rightMargin > 0 ? llParams.rightMargin : adapter.bubbleSpacing, llParams.bottomMargin > 0 ? llParams.bottomMargin : adapter.bubbleLineSpacing);
					}
					if (v != null) {
						// A plain TextView gets only the full label. An AttendeeButton also gets
						// truncation, an icon, centering and the text size.
						View label = v.findViewById(android.R.id.text1);
						AttendeeButton text = label instanceof AttendeeButton ? (AttendeeButton) label : null;
						if (text == null && label instanceof TextView) {
							((TextView) label).setText(o.getPrimaryLabel());
						}
						View contentView = v.findViewById(android.R.id.content);
						if (text != null) {
							// Labels over 18 characters are cut to 17. A 20-character label shows
							// its first 17; an 18-character label stays whole.
							if (o.getPrimaryLabel().length() > 18) {
								text.setText(o.getPrimaryLabel().substring(0, 17));
							} else {
								text.setText(o.getPrimaryLabel());
							}

							// The clear-all bubble gets the cancel icon in red; every other bubble
							// gets it in white.
							if (o.getPrimaryLabel().equals(adapter.context.getResources().getString(R.string.clear_all)))
								text.setIconTopWithColor(adapter.context.getResources().getString(R.string.fa_cancel), adapter.context, adapter.context.getResources().getColor(R.color.red));
							else
								text.setIconTopWithColor(adapter.context.getResources().getString(R.string.fa_cancel), adapter.context, adapter.context.getResources().getColor(R.color.white));
							
							text.setGravity(Gravity.CENTER);
							// A text size of 0 or less keeps the label's own size; otherwise the
							// size is applied in sp.
							if (adapter.bubbleTextSize > 0) {
								text.setTextSize(TypedValue.COMPLEX_UNIT_SP, adapter.bubbleTextSize);
							}
						}
						// The background goes on the android.R.id.content child when the layout
						// has one, otherwise on the bubble root. setBackgroundDrawable is used for
						// APIs before 16.
						if (adapter.hasBackground) {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								if (contentView != null) {
									contentView.setBackgroundDrawable(background);
								} else {
									v.setBackgroundDrawable(background);
								}
							} else {
								if (contentView != null) {
									contentView.setBackground(background);
								} else {
									v.setBackground(background);
								}
							}
						}
						// bindItem runs last, so the adapter can override anything set above.
						adapter.bindItem(v, i);
					}
				}
				if (v != null) {
					if (bubbleClickListener != null) {
						v.setClickable(true);
						v.setFocusable(true);
					}
					addView(v);
				}
			}
			invalidate();
		}
	}
}
