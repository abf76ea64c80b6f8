/*
 * Builds one social-feed row by inflating feed_layout into this LinearLayout and keeping
 * references to its child views. Callers fill the row through the setters. setFeedType picks the
 * network icon, the image setters load URLs with Glide, and the text setters write straight to
 * their views. The getters return the child views for direct styling. Image loads carry a
 * signature that changes each hour, so Glide caches each URL under a key that is new every hour.
 */
package com.dranovio.attendee.widgets;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dranovio.attendee.model.SocialNetwork;
import com.dranovio.attendee.ui.FontAwesomeTextView;
import com.dranovio.csattendee.e685a.R;

public final class FeedItemView extends LinearLayout {
    private SocialNetwork feedType;
    private TextView feedTitle;
    private ImageView feedUserImage;
    private ImageView feedTypeImage;
    private TextView feedDescription;
    private TextView feedSubTitle;
    private ImageView feedPostImage;
    private FontAwesomeTextView feedRetweetedTextView;

    /**
     * Only a Context constructor exists, so rows are built in code. Passing this as the root
     * attaches the inflated views directly to the row.
     */
    public FeedItemView(Context context) {
        super(context);
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.feed_layout, this);
        this.feedTypeImage = (ImageView) findViewById(R.id.feed_type_imageview);
        this.feedUserImage = (ImageView) findViewById(R.id.feed_user_imageview);
        this.feedTitle = (TextView) findViewById(R.id.feed_title_textview);
        this.feedDescription = (TextView) findViewById(R.id.feed_desc_textview);
        this.feedSubTitle = (TextView) findViewById(R.id.feed_username_textview);
        this.feedPostImage = (ImageView) findViewById(R.id.feed_post_imageView);
        this.feedRetweetedTextView = (FontAwesomeTextView) findViewById(R.id.feed_retweeted_textview);

        if (this.feedType == SocialNetwork.RSSFEED) {
            this.feedUserImage.setVisibility(View.GONE);
            this.feedTypeImage.setImageResource(R.drawable.feed_icon);
        } else if (this.feedType == SocialNetwork.YOUTUBE) {
            this.feedUserImage.setVisibility(View.GONE);
            this.feedTypeImage.setImageResource(R.drawable.ic_youtube);
        } else if (this.feedType== SocialNetwork.FACEBOOK) {
            this.feedTypeImage.setImageResource(R.drawable.com_facebook_button_icon_blue);
        } else if (this.feedType== SocialNetwork.TWITTER) {
            this.feedTypeImage.setImageResource(R.drawable.tw__composer_logo_blue);
        }
    }

    /**
     * These return the live child views, so any change made through them shows on the row at once.
     */
    public final TextView getFeedDescription() {
        return this.feedDescription;
    }

    public final TextView getFeedSubTitle() {
        return this.feedSubTitle;
    }

    public final TextView getFeedTitle() {
        return this.feedTitle;
    }

    public final ImageView getFeedTypeImage() {
        return this.feedTypeImage;
    }

    public final ImageView getFeedUserImage() {
        return this.feedUserImage;
    }

    /**
     * The Spanned overload keeps styling spans in the view; the String overload sets plain text.
     */
    public final void setFeedDescription(Spanned feedDescription) {
        this.feedDescription.setText(feedDescription);
    }

    public final void setFeedDescription(String str) {
        this.feedDescription.setText(str);
    }

    /**
     * An empty or null URL leaves the post image's visibility as the layout or an earlier call
     * left it; a non-empty URL shows the image before the load starts.
     */
    public final void setFeedPostImage(String str) {
        if (!TextUtils.isEmpty(str)) {
            this.feedPostImage.setVisibility(View.VISIBLE);
            // The string passed to StringSignature is whole hours since the epoch. It stays the same within an
            // hour and changes at each hour boundary; e.g. 7,300,000 ms gives "2".
            Glide.with(getContext()).load(str).signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / 3600000))).dontAnimate().into(this.feedPostImage);
        }
    }

	public final void setFeedSubTitle(CharSequence charSequence) {
        this.feedSubTitle.setText(charSequence);
    }

    public final void setFeedTitle(String str) {
        this.feedTitle.setText(str);
    }

    /**
     * Only RSSFEED hides the user image, and this method never shows it again. A later
     * setFeedUserImage with a URL makes it visible, so call order decides the result. A null or
     * unlisted type keeps the current icon.
     */
    public final void setFeedType(SocialNetwork socialNetwork) {
    	this.feedType = socialNetwork;
        if (this.feedType == SocialNetwork.RSSFEED) {
            this.feedUserImage.setVisibility(View.GONE);
            this.feedTypeImage.setImageResource(R.drawable.feed_icon);
        } else if (this.feedType == SocialNetwork.YOUTUBE) {
            this.feedTypeImage.setImageResource(R.drawable.ic_youtube);
        } else if (this.feedType== SocialNetwork.FACEBOOK) {
            this.feedTypeImage.setImageResource(R.drawable.com_facebook_button_icon_blue);
        } else if (this.feedType== SocialNetwork.TWITTER) {
            this.feedTypeImage.setImageResource(R.drawable.tw__composer_logo_blue);
        }
    }

    /**
     * This sets a drawable without changing visibility, so the image stays hidden if an empty URL
     * or the RSS type hid it.
     */
    public final void setFeedUserImage(int i) {
        this.feedUserImage.setImageResource(i);
    }

    /**
     * An empty URL hides the avatar. Otherwise the avatar is shown and loaded with the same hourly
     * signature used for the post image.
     */
    public final void setFeedUserImage(String str) {
        if (TextUtils.isEmpty(str)) {
            this.feedUserImage.setVisibility(View.GONE);
        } else {
            this.feedUserImage.setVisibility(View.VISIBLE);
            Glide.with(getContext()).load(str).signature(new com.bumptech.glide.signature.StringSignature(Long.toString(System.currentTimeMillis() / 3600000))).dontAnimate().into(this.feedUserImage);
        }
    }

    /**
     * An empty name leaves the retweet line as it was. Otherwise the localized label and the name
     * are joined by a space and the line is made visible.
     */
    public final void setReTweetedTitle(String str) {
        if (TextUtils.isEmpty(str)) {
            return;
        }
        this.feedRetweetedTextView.setText(getContext().getString(R.string.retweeted_by_label) + " " + str);
        this.feedRetweetedTextView.setVisibility(View.VISIBLE);
    }
}
