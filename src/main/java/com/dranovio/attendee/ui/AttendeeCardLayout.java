/*
 * Card view for one attendee list entry that inflates a layout holding an AttendeeInfoLayout, a
 * CardActionLayout and a CategoryClass, then forwards data to those children. Progress, title and
 * image setters reach directly into AttendeeInfoLayout's package-private views. setConnectionState
 * compares a status string with ImageLoader.ConnectionStatus names and sets the labels, icons,
 * tags and visibility of up to four action buttons. setCategories splits a map of category links
 * into one status label and up to four category slots. Every setter relies on initViews having
 * found all three children.
 */
package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.Link;
import com.dranovio.attendee.util.ImageLoader;
import com.dranovio.csattendee.e685a.R;

import java.util.Map;

public class AttendeeCardLayout extends LinearLayout {

	private AttendeeInfoLayout infoLayout;
	/**
	 * Public and also returned by getActionLayout, so callers can reach it either way.
	 */
	public CardActionLayout actionLayout;
	private CategoryClass categoryLayout;

	public AttendeeCardLayout(Context context) {
		super(context);
		initViews(context);
	}

	public AttendeeCardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public AttendeeCardLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	@TargetApi(21)
	public AttendeeCardLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflating with attachToRoot true makes the inflated views children of this card, which
		// is why findViewById on this view finds them right after.
		LayoutInflater.from(context).inflate(R.layout.attendee_list_card_layout, this, true);
		infoLayout = (AttendeeInfoLayout) findViewById(R.id.attendeeCardInfoLayout);

		actionLayout = (CardActionLayout) findViewById(R.id.attendeeCardActionLayout);

		categoryLayout = (CategoryClass) findViewById(R.id.attendeeCategoryLayout);
	}

	public final void hideSubTitle() {
		// GONE rather than INVISIBLE, so the subtitle frees its space; AttendeeInfoLayout's own
		// setters use INVISIBLE for empty text.
		infoLayout.subTitleView.setVisibility(GONE);
	}

	public CardActionLayout getActionLayout() {
		return actionLayout;
	}

	public final void setProgressVisible(boolean visible) {
		if (visible) {
			infoLayout.progressLayout.setVisibility(VISIBLE);
		} else {
			infoLayout.progressLayout.setVisibility(GONE);
		}
	}

	public void setSubTitle(SpannableStringBuilder spannableStringBuilder) {
		this.infoLayout.setSubTitleView(spannableStringBuilder);
	}

	public void setSubTitle(String s) {
		this.infoLayout.setSubTitleView(s);
	}

	public void setDemographicsProgressBar(double progress) {
		// The cast truncates toward zero, so 72.9 shows as 72.
		this.infoLayout.setDemographicsScore((int) progress);
	}

	public final void updateSessionProgress(double progress, boolean visible) {
		AttendeeInfoLayout attendeeInfoLayout = this.infoLayout;
		// Truncated the same way, so 72.9 gives text "72 %". setSessionProgress moves the bar only
		// when the session feature is enabled, but the text and visibility are set regardless;
		// when hidden, the old values stay in place.
		int progressValue = (int) progress;
		if (visible) {
			attendeeInfoLayout.setSessionProgress(progressValue);
			attendeeInfoLayout.sessionText.setText(progressValue + " %");
			attendeeInfoLayout.sessionProgressLayout.setVisibility(VISIBLE);
		} else {
			attendeeInfoLayout.sessionProgressLayout.setVisibility(GONE);
		}
	}

	public final void updateProductsProgress(double progress, boolean visible) {
		AttendeeInfoLayout attendeeInfoLayout = this.infoLayout;
		// Same steps as updateSessionProgress, with the product feature check done inside
		// setProductsProgress.
		int progressValue = (int) progress;
		if (visible) {
			attendeeInfoLayout.setProductsProgress(progressValue);
			attendeeInfoLayout.productsText.setText(progressValue + " %");
			attendeeInfoLayout.productsProgressLayout.setVisibility(VISIBLE);
		} else {
			attendeeInfoLayout.productsProgressLayout.setVisibility(GONE);
		}
	}

	public void setTitle(SpannableStringBuilder spannableStringBuilder) {
		this.infoLayout.setTitleView(spannableStringBuilder);
	}

	public void setCompany(SpannableStringBuilder spannableStringBuilder) {
		this.infoLayout.setCompanyView(spannableStringBuilder);
	}

	public void setCompany(String company) {
		this.infoLayout.setCompanyView(company);
	}

	/**
	 * The action type is stored as the main layout's tag, where one shared listener can read it
	 * back from the clicked view. The card's first action button gets the same listener.
	 */
	public final void setActionOneClickListener(int actionType, View.OnClickListener listener) {
		AttendeeInfoLayout attendeeInfoLayout = this.infoLayout;
		attendeeInfoLayout.mainLayout.setTag(actionType);
		attendeeInfoLayout.mainLayout.setOnClickListener(listener);
		this.actionLayout.setActionOneListener(actionType, listener);
	}

	public final void setActionTwoClickListener(int actionType, View.OnClickListener listener) {
		this.actionLayout.setActionTwoListener(actionType, listener);
	}

	public final void setActionFourClickListener(int actionType, View.OnClickListener listener) {
		this.actionLayout.setActionFourListener(actionType, listener);
	}

	public final void updateChatAction(String status) {
		// Only APPROVED changes anything, using the dark_green resource where setConnectionState's
		// APPROVED branch uses icon_color; whichever runs last decides the color. A null status
		// throws NullPointerException.
		if (status.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
			actionLayout.setTextActionFour(getResources().getString(R.string.chat));
			actionLayout.setActionFourIcon(getResources().getString(R.string.fa_chat), getResources().getColor(R.color.dark_green));
			actionLayout.setColorActionFour(getResources().getColor(R.color.dark_green));
		}
	}

	public final void setProfileImageOrText(String url, String name) {
		AttendeeInfoLayout attendeeInfoLayout = this.infoLayout;
		// A non-empty URL wins over the name: the image loads and the text is hidden. With only a
		// name, e.g. url empty and name "AB", the text shows over its background at alpha 100 of
		// 255. With neither, the whole image area is GONE.
		if (!TextUtils.isEmpty(url)) {
			ImageLoader.loadImage(url, attendeeInfoLayout.imageView);
			attendeeInfoLayout.imageLayout.setVisibility(VISIBLE);
			attendeeInfoLayout.imageView.setVisibility(VISIBLE);
			attendeeInfoLayout.profileText.setVisibility(GONE);
		} else if (!TextUtils.isEmpty(name)) {
			attendeeInfoLayout.profileText.setText(name);
			attendeeInfoLayout.imageLayout.setVisibility(VISIBLE);
			attendeeInfoLayout.imageView.setVisibility(GONE);
			attendeeInfoLayout.profileText.setVisibility(VISIBLE);
			attendeeInfoLayout.profileText.getBackground().setAlpha(100);
		} else {
			attendeeInfoLayout.imageView.setVisibility(GONE);
			attendeeInfoLayout.profileText.setVisibility(GONE);
			attendeeInfoLayout.imageLayout.setVisibility(GONE);
		}
	}

	public final void setConnectionState(String connectionState, boolean isChatEnabled) {
		// With chat disabled the whole action bar is hidden and no button is reconfigured.
		if (isChatEnabled) {
			// These five states share one connect action tagged NOTCONNECTED, and the bar shows
			// only if AttendeeApp.isRequestEnabled(). YBLOCKED is not in this list and reaches the
			// final else. A null connectionState throws NullPointerException here.
			if (connectionState.equals(ImageLoader.ConnectionStatus.NOTCONNECTED.name()) || connectionState.equals(ImageLoader.ConnectionStatus.IDENIED.name()) || connectionState.equals(ImageLoader.ConnectionStatus.YDENIED.name()) || connectionState.equals(ImageLoader.ConnectionStatus.CANCELLED.name()) || connectionState.equals(ImageLoader.ConnectionStatus.UNBLOCKED.name())) {
				actionLayout.setTextActionOne(getResources().getString(R.string.connection));
				actionLayout.setActionOneIcon(getResources().getString(R.string.fa_add), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionOne(getResources().getColor(R.color.icon_color));
				// Each branch stores its state name as the tag of the buttons it sets up, so code
				// holding a button view can read which state it was configured for.
				actionLayout.getActionOne().setTag("NOTCONNECTED");

				// Every branch sets the visibility of all four buttons, so buttons shown by an
				// earlier call do not stay visible.
				actionLayout.getActionOne().setVisibility(VISIBLE);
				actionLayout.getActionTwo().setVisibility(GONE);
				actionLayout.getActionThree().setVisibility(GONE);
				actionLayout.getActionFour().setVisibility(GONE);
				actionLayout.setVisibility(AttendeeApp.isRequestEnabled() ? VISIBLE : GONE);
			} else if (connectionState.equals(ImageLoader.ConnectionStatus.PENDING.name())) {
				actionLayout.setTextActionOne(getResources().getString(R.string.accept));
				actionLayout.setActionOneIcon(getResources().getString(R.string.fa_accept), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionOne(getResources().getColor(R.color.icon_color));
				actionLayout.getActionOne().setTag("PENDING");

				actionLayout.setTextActionTwo(getResources().getString(R.string.decline));
				actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_decline), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionTwo(getResources().getColor(R.color.icon_color));
				actionLayout.getActionTwo().setTag("PENDING");

				actionLayout.setTextActionThree(getResources().getString(R.string.block));
				actionLayout.setActionThreeIcon(getResources().getString(R.string.fa_block), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionThree(getResources().getColor(R.color.icon_color));
				actionLayout.getActionThree().setTag("PENDING");

				actionLayout.getActionOne().setVisibility(VISIBLE);
				actionLayout.getActionTwo().setVisibility(VISIBLE);
				actionLayout.getActionThree().setVisibility(VISIBLE);
				actionLayout.getActionFour().setVisibility(GONE);
				actionLayout.setVisibility(VISIBLE);
			} else if (connectionState.equals(ImageLoader.ConnectionStatus.APPROVED.name())) {
				// APPROVED shows remove and chat; the chat button gets no tag and is visible only
				// if AttendeeApp.isChatEnabled().
				actionLayout.setTextActionOne(getResources().getString(R.string.remove));
				actionLayout.setActionOneIcon(getResources().getString(R.string.fa_remove), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionOne(getResources().getColor(R.color.icon_color));
				actionLayout.getActionOne().setTag("APPROVED");

				actionLayout.setTextActionFour(getResources().getString(R.string.chat));
				actionLayout.setActionFourIcon(getResources().getString(R.string.fa_chat), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionFour(getResources().getColor(R.color.icon_color));

				actionLayout.getActionOne().setVisibility(VISIBLE);
				actionLayout.getActionTwo().setVisibility(GONE);
				actionLayout.getActionThree().setVisibility(GONE);
				actionLayout.getActionFour().setVisibility(AttendeeApp.isChatEnabled() ? VISIBLE : GONE);
				actionLayout.setVisibility(VISIBLE);
			} else if (connectionState.equals(ImageLoader.ConnectionStatus.IBLOCKED.name())) {
				actionLayout.setTextActionOne(getResources().getString(R.string.unblock));
				actionLayout.setActionOneIcon(getResources().getString(R.string.fa_unblock), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionOne(getResources().getColor(R.color.icon_color));
				actionLayout.getActionOne().setTag("IBLOCKED");

				actionLayout.getActionOne().setVisibility(VISIBLE);
				actionLayout.getActionTwo().setVisibility(GONE);
				actionLayout.getActionThree().setVisibility(GONE);
				actionLayout.getActionFour().setVisibility(GONE);
				actionLayout.setVisibility(VISIBLE);
			} else if (connectionState.equals(ImageLoader.ConnectionStatus.REQUESTED.name())) {
				actionLayout.setTextActionOne(getResources().getString(R.string.cancel_button_title));
				actionLayout.setActionOneIcon(getResources().getString(R.string.fa_cancel), getResources().getColor(R.color.icon_color));
				actionLayout.setColorActionOne(getResources().getColor(R.color.icon_color));
				actionLayout.getActionOne().setTag("REQUESTED");

				actionLayout.getActionOne().setVisibility(VISIBLE);
				actionLayout.getActionTwo().setVisibility(GONE);
				actionLayout.getActionThree().setVisibility(GONE);
				actionLayout.getActionFour().setVisibility(GONE);
				actionLayout.setVisibility(VISIBLE);
			} else {
				actionLayout.setVisibility(GONE);
			}

		} else {
			actionLayout.setVisibility(GONE);
		}
	}

	public final void setCategories(Map<String, Link> links, boolean isVisible) {

		if (isVisible) {
			categoryLayout.setVisibility(VISIBLE);
			// Next free category slot; status keys do not advance it, so only non-status keys fill
			// slots 1 to 4, in the map's iteration order.
			int categoryCount = 1;
			for (String category : links.keySet()) {
				// These keys are connection states, not categories; each sets the status label and
				// color, so with several status keys the last one iterated wins.
				if (category.equals("My Connections") || category.equals("APPROVED") || category.equals("IBLOCKED") || category.equals("YBLOCKED") || category.equals("IDENIED") || category.equals("YDENIED") || category.equals("REQUESTED") || category.equals("PENDING") || category.equals("CANCELLED") || category.equals("UNBLOCKED") || category.equals("NOTCONNECTED")) {
					switch (category) {
						// "My Connections" is shown the same as APPROVED.
						case "My Connections":
						case "APPROVED":
							categoryLayout.setStatus("APPROVED", "#7AE456");
							break;

						case "YBLOCKED":
							categoryLayout.setStatus("BLOCKED", "#E9495C");
							break;

						case "YDENIED":
							categoryLayout.setStatus("DENIED", "#F5B342");
							break;
						// These two show the key itself as the label.
						case "REQUESTED":
						case "PENDING":
							categoryLayout.setStatus(category, "#565656");
							break;
						// These states set an empty label.
						case "IBLOCKED":
						case "IDENIED":
						case "CANCELLED":
						case "UNBLOCKED":
						case "NOTCONNECTED":
							categoryLayout.setStatus("", "#B6B6B6");
							break;
					}
					continue;
				} else {
					// A fifth or later category matches no case and is dropped, though the counter
					// still grows. Example: keys Speaker, APPROVED, VIP in that order set the
					// status to APPROVED, Speaker into slot one and VIP into slot two. Slots not
					// reached keep what an earlier call set.
					switch (categoryCount) {
						case 1:
							// With no Link for the key, the second argument is the literal color
							// string and the image is null; otherwise the Link's url and imageUrl
							// are passed.
							categoryLayout.setOne(category, links.get(category) == null ? "#0B365E" : links.get(category).url, links.get(category) == null ? null : links.get(category).imageUrl);
							break;
						case 2:
							categoryLayout.setTwo(category, links.get(category) == null ? "#0B365E" : links.get(category).url, links.get(category) == null ? null : links.get(category).imageUrl);
							break;
						case 3:
							categoryLayout.setThree(category, links.get(category) == null ? "#0B365E" : links.get(category).url, links.get(category) == null ? null : links.get(category).imageUrl);
							break;
						case 4:
							categoryLayout.setFour(category, links.get(category) == null ? "#0B365E" : links.get(category).url, links.get(category) == null ? null : links.get(category).imageUrl);
							break;
					}
					categoryCount++;
				}
			}
		} else {
			// Only hides the view; no slot or status is cleared.
			categoryLayout.setVisibility(GONE);
		}
	}
}
