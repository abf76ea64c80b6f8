/*
 * Hosts five AttendeeButton actions for a card, inflated from card_action_layout directly into
 * this LinearLayout. Every constructor calls inflateViews, so the button fields are set before any
 * setter runs. Callers set each button's icon, label, colors and click listener through forwarding
 * methods. The listener setters also tag the button with the card position, so one shared listener
 * can tell which card was tapped through getTag. The fifth button has icon, color and label
 * setters plus a public field and getter, but no listener or text-color setter here.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranovio.csattendee.e685a.R;

public class CardActionLayout extends LinearLayout {

	/**
	 * Looked up once in inflateViews and reused by every setter and getter.
	 */
	AttendeeButton actionOne;
	AttendeeButton actionTwo;
	AttendeeButton actionThree;
	AttendeeButton actionFour;
	public AttendeeButton actionFive;


	public CardActionLayout(Context context) {
		super(context);
		inflateViews(context);
	}

	public CardActionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews(context);
	}

	public CardActionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateViews(context);
	}

	/**
	 * Icon setters pass this view's context to the button along with the icon string and color.
	 */
	public final void setActionOneIcon(final String icon, final int color) {
		actionOne.setIconTopWithColor(icon, getContext(), color);
	}

	/**
	 * The position is stored as the button's tag, boxed as an Integer, so the listener can read it
	 * back from the clicked view.
	 */
	public final void setActionOneListener(final int position, final View.OnClickListener listener) {
		actionOne.setTag(position);
		actionOne.setOnClickListener(listener);
	}

	public final void setActionThreeIcon(final String icon, final int color) {
		actionThree.setIconTopWithColor(icon, getContext(), color);
	}

	public final void setActionThreeListener(final int position, final View.OnClickListener listener) {
		actionThree.setTag(position);
		actionThree.setOnClickListener(listener);
	}

	public final void setActionFourIcon(final String icon, final int color) {
		actionFour.setIconTopWithColor(icon, getContext(), color);
	}

	public final void setActionFourListener(final int position, final View.OnClickListener listener) {
		actionFour.setTag(position);
		actionFour.setOnClickListener(listener);
	}

	public final void setActionFiveIcon(final String icon, final int color) {
		actionFive.setIconTopWithColor(icon, getContext(), color);
	}

	public final void setActionTwoIcon(final String icon, final int color) {
		actionTwo.setIconTopWithColor(icon, getContext(), color);
	}

	public final void setActionTwoListener(final int position, final View.OnClickListener listener) {
		actionTwo.setTag(position);
		actionTwo.setOnClickListener(listener);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CardActionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		inflateViews(context);
	}

	private void inflateViews(Context context) {
		// attachToRoot true adds the inflated children under this layout, so the findViewById
		// calls below search them.
		LayoutInflater.from(context).inflate(R.layout.card_action_layout, this, true);
		actionOne = (AttendeeButton) findViewById(R.id.cardItemActionButtonFirst);
		actionTwo = (AttendeeButton) findViewById(R.id.cardItemActionButtonSecond);
		actionThree = (AttendeeButton) findViewById(R.id.cardItemActionButtonThird);
		actionFour = (AttendeeButton) findViewById(R.id.cardItemActionButtonFourth);
		actionFive = (AttendeeButton) findViewById(R.id.cardItemActionButtonFifth);
	}

	/**
	 * The getters return the buttons typed as TextView.
	 */
	public TextView getActionFive() {
		return actionFive;
	}

	public TextView getActionFour() {
		return actionFour;
	}

	public TextView getActionOne() {
		return actionOne;
	}

	public TextView getActionThree() {
		return actionThree;
	}

	public TextView getActionTwo() {
		return actionTwo;
	}

	/**
	 * The color setters pass the color to the button's setDrawableColor. The text-color setters
	 * further down change the label color instead.
	 */
	public void setColorActionFifth(int color) {
		actionFive.setDrawableColor(color);
	}

	public void setColorActionFour(int color) {
		actionFour.setDrawableColor(color);
	}

	public void setColorActionOne(int color) {
		actionOne.setDrawableColor(color);
	}

	public void setColorActionThree(int color) {
		actionThree.setDrawableColor(color);
	}

	public void setColorActionTwo(int color) {
		actionTwo.setDrawableColor(color);
	}

	/**
	 * Labels go through Html.fromHtml, so markup in them is rendered, and a literal & or < has to
	 * be escaped.
	 */
	public void setTextActionFive(String actionButtonLabelStringFour) {
		actionFive.setText(Html.fromHtml(actionButtonLabelStringFour));
	}

	public void setTextActionFour(String actionButtonLabelStringFour) {
		actionFour.setText(Html.fromHtml(actionButtonLabelStringFour));
	}

	public void setTextActionOne(String actionButtonLabelString) {
		actionOne.setText(Html.fromHtml(actionButtonLabelString));
	}

	public void setTextActionThree(String actionButtonLabelStringThree) {
		actionThree.setText(Html.fromHtml(actionButtonLabelStringThree));
	}

	public void setTextActionTwo(String actionButtonLabelStringTwo) {
		actionTwo.setText(Html.fromHtml(actionButtonLabelStringTwo));
	}

	public void setTextColorActionFour(int color) {
		actionFour.setTextColor(color);
	}

	public void setTextColorActionOne(int color) {
		actionOne.setTextColor(color);
	}

	public void setTextColorActionThree(int color) {
		actionThree.setTextColor(color);
	}

	public void setTextColorActionTwo(int color) {
		actionTwo.setTextColor(color);
	}

}
