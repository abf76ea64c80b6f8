/*
 * Shows a card's title, subtitle and optional image, inflated from card_info_layout into this
 * RelativeLayout by every constructor. The String setters parse HTML and ignore null text, while
 * the spannable overloads set styled text directly. setImageView hides the image when there is no
 * URL.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

public class CardInfoLayout extends RelativeLayout {

	TextView titleView;
	TextView subTitleView;
	ImageView imageView;

	public CardInfoLayout(Context context) {
		super(context);
		inflateViews(context);
	}

	public CardInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateViews(context);
	}

	public CardInfoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateViews(context);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public CardInfoLayout(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		inflateViews(context);
	}

	private void inflateViews(Context context){
		LayoutInflater.from(context).inflate(R.layout.card_info_layout,this,true);
		titleView = (TextView)findViewById(R.id.cardItemTitleView);
		subTitleView = (TextView)findViewById(R.id.cardItemSubTitleView);
		imageView = (ImageView)findViewById(R.id.cardItemImageView);
	}

	public ImageView getImageView() {
		return imageView;
	}

	public TextView getSubTitleView() {
		return subTitleView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	/**
	 * A null or empty URL makes the image GONE so it takes no space. Otherwise the image is made
	 * visible and ImageLoader loads the URL into it.
	 */
	public final void setImageView(String imageURL) {
		if (!TextUtils.isEmpty(imageURL)){
			imageView.setVisibility(VISIBLE);
			ImageLoader.loadImage(imageURL,imageView);
		}
		else{
			imageView.setVisibility(GONE);
		}
	}

	/**
	 * Sets the text as given, without HTML parsing, unlike setSubTitleView(String).
	 */
	public void setSubTitleStrView(String s) {
		if (subTitleView != null) {
			subTitleView.setText(s);
		}
	}
	
	/**
	 * The SpannableStringBuilder overloads skip the null check and pass the text straight to
	 * setText.
	 */
	public void setSubTitleView(SpannableStringBuilder s) {
		if (subTitleView != null) {
			subTitleView.setText(s);
		}
	}

	public void setSubTitleView(String s) {
		if (subTitleView != null && s != null) {
			subTitleView.setText(Html.fromHtml(s));
		}
	}

	/**
	 * The Spannable and Spanned overloads ignore null text. A SpannableStringBuilder argument
	 * resolves to its own, more specific overload.
	 */
	public void setTitleView(Spannable s) {
		if (titleView != null && s != null) {
			titleView.setText(s);
		}
	}
	
	public void setTitleView(SpannableStringBuilder s) {
		if (titleView != null) {
			titleView.setText(s);
		}
	}
	
	public void setTitleView(Spanned s) {
		if (titleView != null && s != null) {
			titleView.setText(s);
		}
	}

	public void setTitleView(String title) {
		if (titleView != null && title != null) {
			titleView.setText(Html.fromHtml(title));
		}
	}
}
