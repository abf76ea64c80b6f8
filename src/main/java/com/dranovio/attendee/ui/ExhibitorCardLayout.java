package com.dranovio.attendee.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.model.Link;
import com.dranovio.csattendee.e685a.R;

import java.util.Iterator;
import java.util.Map;

/**
 * Card view showing an exhibitor with its info, actions and banner categories.
 */
public class ExhibitorCardLayout extends RelativeLayout {

	public CardActionLayout actionLayout;
	public CardInfoLayout infoLayout;
	CategoryClass categoryLayout;

	public ExhibitorCardLayout(Context context) {
		super(context);
		inflateLayout(context);
	}

	public ExhibitorCardLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}

	public ExhibitorCardLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		inflateLayout(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ExhibitorCardLayout(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		inflateLayout(context);
	}

	/** Inflates the card, finds its child layouts and sets the initial icons. */
	private void inflateLayout(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.exhibitor_list_item_card_layout, this, true);
		// These lookups must come before the icon setters below, which all go through
		// actionLayout.
		infoLayout = (CardInfoLayout) findViewById(R.id.exhibitorDetailCardInfoLayout);
		actionLayout = (CardActionLayout) findViewById(R.id.exhibitorDetailCardActionLayout);
		categoryLayout=(CategoryClass)findViewById(R.id.exhibitorDetailCardCategoryLayout);
		// Start all the icons off
		setVisitedIcon(false);
		// Null selects the default icon color, that is, no booth known.
		setLocationIcon(null);
		setMyExhibitorIcon(false);
		setNoteIcon(0);
		setAppointmentIcon(false);
	}

	/** Sets the exhibitor name as the card title. */
	public void setExhibitorName(Spannable text) {
		// Null or empty text leaves the previous title in place.
		if (text != null && text.length() > 0) {
			infoLayout.setTitleView(text);
		}
	}

	/** Sets the exhibitor name as the card title. */
	public void setExhibitorName(Spanned text) {
		if (text != null && text.length() > 0) {
			infoLayout.setTitleView(text);
		}
	}

	/** Sets the exhibitor name as the card title, dropping a leading "*". */
	public void setExhibitorName(String text) {
		if (text != null && text.length() > 0) {
			// Only one leading "*" is removed: "**Acme" becomes "*Acme", and a lone "*" becomes an
			// empty title that is still set.
			if (text.startsWith("*")){
				text=text.substring(1, text.length());
			}			
			infoLayout.setTitleView(text);		
		}
	}
	/** Shows the booth as the subtitle and highlights the location icon. */
	public void setBoothLocation(String text) {
		// An empty string still counts as a booth. It shows "Booth : " and the accent-colored
		// location icon.
		if (text != null) {
			infoLayout.setSubTitleView("Booth : " + text);
			setLocationIcon(text);
		}
	}

	/** Colors the location icon depending on whether a booth is known. */
	public void setLocationIcon(String body) {
		// Any non-null body, even empty, gets the accent color, which must be a string
		// Color.parseColor accepts.
		if (body != null) {
			actionLayout.setActionFourIcon(getResources().getString(R.string.fa_location),
					Color.parseColor(AttendeeApp.getAccentColor()));
		} else {
			actionLayout.setActionFourIcon(getResources().getString(R.string.fa_location),getResources().getColor(R.color.icon_color));
		}
			// The label is rewritten on every call, whichever color was chosen.
			actionLayout.setTextActionFour(getResources().getString(R.string.location_label));
	}

	/** Indicates whether the exhibitor's booth has been visited. */
	public void setVisitedIcon(boolean visited) {
		if (!visited )
			actionLayout.setActionOneIcon(getResources().getString(R.string.fa_visited_off),getResources().getColor(R.color.icon_color));
		else
			actionLayout.setActionOneIcon(getResources().getString(R.string.fa_visited_on),
					Color.parseColor(AttendeeApp.getAccentColor()));
		setVisitedText(visited);
	}

	/** Indicates whether to show my exhibitor icon. */
	public void setMyExhibitorIcon(boolean visited) {
		// True shows the remove glyph in the accent color; false shows the add glyph in the
		// default color.
		if (visited )
			actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_remove),Color.parseColor(AttendeeApp.getAccentColor()));
		else
			actionLayout.setActionTwoIcon(getResources().getString(R.string.fa_add),getResources().getColor(R.color.icon_color));
		actionLayout.setTextActionTwo(getResources().getString(R.string.myexhibitor_filter_txt));
	}

	/** Indicates whether the exhibitor's booth has been visited. */
	public void setVisitedText(boolean visited) {
		if (visited)
			actionLayout.setTextActionOne("Visited");
		else
			actionLayout.setTextActionOne("Visit");
	}

	/** Indicates whether there exists a note for said exhibitor. */
	public void setNoteIcon(int noteCount) {
		// Only exactly zero gives the hollow icon; any other count, negative included, shows the
		// filled note.
		if (noteCount==0) {
			actionLayout.setActionThreeIcon(getResources().getString(R.string.fa_notes_hollow),getResources().getColor(R.color.icon_color));
		} else {
			actionLayout.setActionThreeIcon(getResources().getString(R.string.fa_note),
					Color.parseColor(AttendeeApp.getAccentColor()));
		}
		actionLayout.setTextActionThree(getResources().getString(R.string.notes));
	}

	/** Indicates whether there exists any appointments available for said exhibitor.*/
	public void setAppointmentIcon(boolean isAvialble) {
		if(!isAvialble) {
			actionLayout.setActionFiveIcon(getResources().getString(R.string.fa_clock_off),getResources().getColor(R.color.icon_color));
		}
		else{
			// Both states use the same glyph; only the color tells them apart.
			actionLayout.setActionFiveIcon(getResources().getString(R.string.fa_clock_off), Color.parseColor(AttendeeApp.getAccentColor()));
		}
		actionLayout.setTextActionFive(getResources().getString(R.string.appointment));
	}

	/** Sets labels, colors and icons of the first four bottom categories. **/
	public void setBannerCategory(Map<String,Link> bannerCategory) {
		// Slots are filled in the map's own iteration order. Entries after the fourth are ignored.
		// Slots not reached keep what they last showed, and an empty map changes nothing.
		Iterator<String> iterator=bannerCategory.keySet().iterator();
		// Starts at 1 to match the case labels.
		int count=1;
		while (iterator.hasNext()) {
			String label = iterator.next();
			switch (count) {
				case 1:
					// A Link's url is used as the color string and its imageUrl as the icon. A
					// null Link falls back to "#0B365E" with no icon.
					categoryLayout.setOne(label, bannerCategory.get(label)==null?"#0B365E": bannerCategory.get(label).url, bannerCategory.get(label)==null?null: bannerCategory.get(label).imageUrl);
					break;
				case 2:
					categoryLayout.setTwo(label, bannerCategory.get(label)==null?"#0B365E": bannerCategory.get(label).url,bannerCategory.get(label)==null?null: bannerCategory.get(label).imageUrl);
					break;
				case 3:
					categoryLayout.setThree(label, bannerCategory.get(label)==null?"#0B365E": bannerCategory.get(label).url, bannerCategory.get(label)==null?null: bannerCategory.get(label).imageUrl);
					break;
				case 4:
					categoryLayout.setFour(label, bannerCategory.get(label)==null?"#0B365E": bannerCategory.get(label).url, bannerCategory.get(label)==null?null: bannerCategory.get(label).imageUrl);
					break;
			}
			count++;
		}
	}
}
