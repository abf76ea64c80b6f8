/*
 * Relative layout for the text, image and progress part of an attendee card, inflated from
 * attendee_info_layout. initViews finds every child view and fills the image background with the
 * app's primary color. Several views are package-private so AttendeeCardLayout can set their text
 * and visibility directly. The setters here hide empty text as INVISIBLE, and the session and
 * product bars move only when the app enables those features.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

public class AttendeeInfoLayout extends RelativeLayout {
	private Context context;	

	/**
	 * Package-private fields such as this one are written directly by AttendeeCardLayout in the
	 * same package.
	 */
	TextView subTitleView;

	TextView sessionText;

	ImageView imageView;

	RelativeLayout sessionProgressLayout;
	RelativeLayout productsProgressLayout;
	private TextView demographicsText;
	private TextView companyView;
	private ProgressBar demographicsProgress;
    LinearLayout progressLayout;
    private TextView titleView;
	RelativeLayout imageLayout;
    TextView profileText;
    RelativeLayout mainLayout;
    TextView productsText;
    private ProgressBar sessionProgress;
    private ProgressBar productsProgress;


    public AttendeeInfoLayout(Context context) {
		super(context);
		initViews(context);
	}

	public AttendeeInfoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AttendeeInfoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	@TargetApi(21)
	public AttendeeInfoLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.attendee_info_layout, this, true);
		this.context = context;

		mainLayout = (RelativeLayout) findViewById(R.id.mainLayout);

        progressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        titleView = (TextView) findViewById(R.id.attendee_title_view);
		subTitleView = (TextView) findViewById(R.id.attendee_sub_title_view);
		companyView = (TextView) findViewById(R.id.attendee_company_view);
		// The view is a RoundedImageView in the layout but is kept as a plain ImageView.
		imageView = (RoundedImageView) findViewById(R.id.attendee_image_view);
		imageLayout = (RelativeLayout) findViewById(R.id.image_layout);
		profileText = (TextView) findViewById(R.id.attendee_profile_txt);

        demographicsProgress = (ProgressBar) findViewById(R.id.progress_demographics);
        productsProgress = (ProgressBar) findViewById(R.id.progress_products);
        sessionProgress = (ProgressBar) findViewById(R.id.progress_session);

		demographicsText = (TextView) findViewById(R.id.text_demographics);
		sessionText = (TextView) findViewById(R.id.text_session);
		productsText = (TextView) findViewById(R.id.text_products);

		sessionProgressLayout = (RelativeLayout) findViewById(R.id.session_progress_layout);
		productsProgressLayout = (RelativeLayout) findViewById(R.id.product_interest_progress_layout);

		// Color.parseColor throws IllegalArgumentException if the primary color string cannot be
		// parsed, which fails construction of the view.
		imageView.setBackgroundColor(Color.parseColor(AttendeeApp.getPrimaryColor()));
	}

	private void setDemographicsProgress(double progress) {
        ImageLoader.setProgress(demographicsProgress, progress);
	}

	public void setCompanyView(SpannableStringBuilder ssb) {
		// TextUtils.isEmpty treats null and empty the same; either makes the view INVISIBLE, which
		// unlike GONE keeps its space in the layout.
		if (!TextUtils.isEmpty(ssb)) {
			companyView.setText(ssb);
			companyView.setVisibility(VISIBLE);
		} else {
			companyView.setVisibility(INVISIBLE);
		}
	}

	public void setCompanyView(String s) {
		if (!TextUtils.isEmpty(s)) {
			companyView.setText(s);
			companyView.setVisibility(VISIBLE);
		} else {
			companyView.setVisibility(INVISIBLE);
		}
	}

	public void setDemographicsScore(int value) {
        // The int is widened to double for the bar, and the text reads e.g. "40 %" for 40.
        setDemographicsProgress(value);
        demographicsText.setText(value + " %");
	}

	void setProductsProgress(double progress) {
		// When products are disabled the bar is not touched and keeps its previous value.
		if (AttendeeApp.isAttendeeProductEnabled()) {
            ImageLoader.setProgress(productsProgress, progress);
		}
	}

	void setSessionProgress(double progress) {
		// Same check for sessions, via AttendeeApp.isAttendeeSessionEnabled().
		if (AttendeeApp.isAttendeeSessionEnabled()) {
            ImageLoader.setProgress(sessionProgress, progress);
		}
	}

	public void setSubTitleView(SpannableStringBuilder ssb) {
		if (!TextUtils.isEmpty(ssb)) {
			subTitleView.setText(ssb);
			subTitleView.setVisibility(VISIBLE);
		} else {
			subTitleView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * String variant with the same null and empty handling as the SpannableStringBuilder one.
	 */
	public void setSubTitleView(String s) {
		if (!TextUtils.isEmpty(s)) {
			subTitleView.setText(s);
			subTitleView.setVisibility(VISIBLE);
		} else {
			subTitleView.setVisibility(INVISIBLE);
		}
	}

	public void setTitleView(SpannableStringBuilder ssb) {
		if (!TextUtils.isEmpty(ssb)) {
			titleView.setText(ssb);
			titleView.setVisibility(VISIBLE);
		} else {
			titleView.setVisibility(INVISIBLE);
		}
	}
}
