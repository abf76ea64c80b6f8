/*
 * Opens a speaker's details while signed in and writes a note and a four-star rating for the
 * speaker's session through two popups. It checks the provider rows, then the sync that sends the
 * rating. Both popups open the same way: wait for the details list to be visible, laid out and its
 * button wired, click it, then find the DialogFragment by tag and wait for its title. Each check
 * reads one column of the first row for speaker p1.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J9: a signed-in attendee's notes and ratings for a speaker, one per session, from the speaker's details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class SpeakerPopupsTest {

    /**
     * Waits until the button is found with a click listener, so the click does not land on an
     * unbound row. The popup is the fragment tagged DIALOG_FRAGMENT, and its title must appear
     * before the view is returned.
     */
    private static View openPopup(SpeakerInfoActivity info, int button, String title) {
        View details = info.findViewById(R.id.speaker_info_recycler_view);
        TestDevice.idleUntil(() -> {
            // A hidden list is not laid out, and the wait simply tries again.
            if (details.getVisibility() != View.VISIBLE) {
                return false;
            }
            SessionDetailsTest.layout(details);
            return details.findViewById(button) != null && details.findViewById(button).hasOnClickListeners();
        });
        details.findViewById(button).performClick();
        TestDevice.idle();
        DialogFragment popup = (DialogFragment) info.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT");
        View view = popup.getDialog().getWindow().getDecorView();
        TestDevice.idleUntil(() -> HomeMenu.texts(view).contains(title));
        return view;
    }

    @Test
    public void attendeeNotesAndRatesTheSpeakersSession() {
        TestDevice.prepare();
        TestDevice.signIn("Patel", "500102");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        SpeakerInfoActivity info = Robolectric.buildActivity(SpeakerInfoActivity.class,
                new Intent().putExtra("uid", "p1").putExtra("speaker_rating_enabled", true)).setup().get();

        View notes = openPopup(info, R.id.speakerActionButtonSecond, "Add note to Session : Opening Keynote");
        ((EditText) notes.findViewById(R.id.speaker_note_edit)).setText("Ask about torque");
        assertTrue(HomeMenu.click(notes, "Save Notes"));
        // The note goes to the SpeakerNoteContract row for p1, and the wait ends when its body
        // holds the typed text.
        TestDevice.idleUntil(() -> column(AttendeeContract.SpeakerNoteContract.CONTENT_URI, "body").equals("Ask about torque"));

        View rating = openPopup(info, R.id.speaker_rating_bar, "Rate Session : Opening Keynote");
        RatingBar stars = rating.findViewById(R.id.speaker_rating_bar);
        // The attendee drags the stars to four.
        stars.setRating(4);
        // setRating alone reports the change as not from the user, so the listener is called with
        // fromUser true, as a drag would call it.
        stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true);
        assertTrue(HomeMenu.click(rating, "Save Rating"));
        TestDevice.idleUntil(() -> column(AttendeeContract.SpeakerRatingContract.CONTENT_URI, "rating").equals("4"));
        // The rating is tied to session s1, and the speaker's isRateAdded turns "1".
        assertEquals("s1", column(AttendeeContract.SpeakerRatingContract.CONTENT_URI, "session_uid"));
        assertEquals("1", column(AttendeeContract.SpeakerContract.CONTENT_URI, "isRateAdded"));

        // The next sync sends the rating; the event's answer marks it sent.
        assertEquals("1", column(AttendeeContract.SpeakerRatingContract.CONTENT_URI, "dirty"));
        WebActionRunner.getInstance().runAuthenticatedActions();
        assertEquals("0", column(AttendeeContract.SpeakerRatingContract.CONTENT_URI, "dirty"));
        assertEquals("4", column(AttendeeContract.SpeakerRatingContract.CONTENT_URI, "rating"));
    }

    /**
     * Queries the first row for p1: the speaker table by uid, and the note and rating tables by
     * speaker_uid. The choice uses == on the Uri, so it matches only the
     * SpeakerContract.CONTENT_URI constant itself. String.valueOf turns a missing row or null
     * value into "null", so the waits above can call equals without a null check.
     */
    private static String column(android.net.Uri uri, String name) {
        Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, (uri == AttendeeContract.SpeakerContract.CONTENT_URI ? "uid" : "speaker_uid") + "=?", new String[] {"p1"}, null);
        String value = c.moveToFirst() ? c.getString(c.getColumnIndex(name)) : null;
        c.close();
        return String.valueOf(value);
    }
}
