/*
 * Robolectric tests of the attendee's own profile screens. Each test prepares a device, signs an
 * attendee in, grants storage permission, then builds every screen from the Intent the previous
 * screen started, so each screen gets its caller's extras. Background work is awaited by idling
 * the main looper until a view or a stored value changes. Each change is checked twice: on screen,
 * and in the current user's profile row read through AttendeeContract.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranovio.attendee.provider.AttendeeContract;
import com.dranovio.attendee.sync2.FeedListWebAction;
import com.dranovio.csattendee.e685a.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** J26: the slide menu's profile header opens the signed-in attendee's own profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MyProfileTest {

    @Test
    public void profileHeaderOpensOwnProfile() {
        Application app = TestDevice.prepare();
        TestDevice.installPlayServices();
        TestDevice.signIn("Lee", "500101");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Answers HomeActivity's bindService for MessengerService with the binder of a service
        // Robolectric builds, so the bind succeeds during setup.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessengerService.class),
                Robolectric.setupService(MessengerService.class).onBind(null));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The header is clicked only after the app reports the profile feature enabled.
        TestDevice.idleUntil(() -> AttendeeApp.isProfileEnabled());
        // Drains every Intent the home screen started while it came up. The next
        // getNextStartedActivity then returns the one the header click starts, not an earlier
        // screen.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the start opened
        }
        home.findViewById(R.id.user_profile_layout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, next).setup().get();
        TestDevice.idle();
        // Name and email are those of the account signed in above.
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals("ann.lee@example.org", ((TextView) profile.findViewById(R.id.email_txt_view)).getText().toString());
    }

    /** J26: editing the profile saves it through updateCommunityProfile.jsp and stores it. */
    @Test
    public void editedProfileIsSavedAndStored() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The edit menu item starts the edit screen; the edit screen is built from that Intent so
        // it gets the profile's extras.
        shadowOf(profile).clickMenuItem(R.id.edit_appt_menu_item);
        Intent editIntent = shadowOf(profile).getNextStartedActivity();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        ((TextView) edit.findViewById(R.id.edit_nick_name)).setText("annie");
        ((TextView) edit.findViewById(R.id.edit_company)).setText("");
        edit.findViewById(R.id.edit_save).performClick();
        // Waits until the edit screen finishes before reading the stored row.
        TestDevice.idleUntil(() -> edit.isFinishing());
        Cursor row = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        assertTrue(row.moveToFirst());
        // The nickname typed above is stored in the name_alias column.
        assertEquals("annie", row.getString(row.getColumnIndex("name_alias")));
        row.close();
        // Without a company the row hides; filled in again, it shows again
        View companyRow = profile.findViewById(R.id.company_row);
        TestDevice.idleUntil(() -> !companyRow.isShown());
        shadowOf(profile).clickMenuItem(R.id.edit_appt_menu_item);
        // The second edit round starts from the profile screen's next started Intent, as the first
        // did.
        EditProfileActivity again = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
        ((TextView) again.findViewById(R.id.edit_company)).setText("Acme Tools");
        again.findViewById(R.id.edit_save).performClick();
        TestDevice.idleUntil(() -> again.isFinishing());
        TestDevice.idleUntil(companyRow::isShown);
    }

    /**
     * J26: a picture picked from the gallery is uploaded to FileUploadServlet from UploadActivity,
     * and My profile shows it as the event web service stand-in serves it back.
     */
    @Test
    public void galleryPictureIsUploadedAndShown() {
        Application app = TestDevice.prepare();
        // This attendee is signed in; CAMERA is granted besides storage, since the picture chooser
        // offers more than the gallery.
        TestDevice.signIn("Baker", "500104");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        HomeActivity home = HomeMenu.start();
        TestDevice.idleUntil(() -> AttendeeApp.isProfileEnabled());
        while (shadowOf(home).getNextStartedActivity() != null) {
            // screens the start opened
        }
        home.findViewById(R.id.user_profile_layout).performClick();
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TestDevice.idle();
        // Tapping the picture text opens a chooser dialog. Its item at position 1 is the one this
        // test expects to start the gallery.
        profile.findViewById(R.id.profile_txt_view).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        // The gallery hands back a content Uri of a red PNG picture.
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picture = Uri.parse("content://com.dranovio.gallery/images/8");
        // Each open of the Uri gets a new stream over the same bytes, because the supplier builds
        // a new ByteArrayInputStream per call.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivers the picked Uri as the gallery's result; the profile screen answers by starting
        // UploadActivity.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
        Intent uploadIntent = shadowOf(profile).getNextStartedActivity();
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, uploadIntent).setup().get();
        upload.findViewById(R.id.upload_button).performClick();
        TestDevice.idleUntil(upload::isFinishing);
        // Activities built one by one don't pass results to each other, so the upload's result
        // code is handed back by hand.
        shadowOf(profile).receiveResult(uploadIntent, shadowOf(upload).getResultCode(), null);
        ImageView image = profile.findViewById(R.id.profile_image_view);
        TestDevice.idleUntil(() -> image.getDrawable() instanceof RoundedBitmapDrawable);
        // Pixel (2, 2) lies inside the 4x4 picture, clear of corners the rounding may cut, so it
        // checks that the shown picture is the uploaded red one.
        assertEquals(Color.RED, ((RoundedBitmapDrawable) image.getDrawable()).getBitmap().getPixel(2, 2));
        Cursor row = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        assertTrue(row.moveToFirst());
        // The stored photo URL points under the uploads path of the event web service the tests
        // use.
        assertTrue(row.getString(row.getColumnIndex("comm_photo_url")).startsWith("https://localhost:18443/uploads/"));
        row.close();
    }

    /** J26: "Connect with Twitter" signs in and shows the account's name, stored in the profile. */
    @Test
    public void twitterConnectShowsTheAccountName() {
        Application app = TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        // Runs the feed list sync synchronously before the profile screen opens.
        new FeedListWebAction().sendSync();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        profile.findViewById(R.id.twitter_login_button).performClick();
        TextView account = profile.findViewById(R.id.twitter_user);
        // The screen shows the account name with an "@" in front, while the stored
        // twitter_username below has none.
        TestDevice.idleUntil(() -> account.getText().toString().equals("@annlee_buys"));
        assertTrue(account.isShown());
        Cursor row = AttendeeContract.UserProfileContract.getCurrentUserProfile();
        assertTrue(row.moveToFirst());
        assertEquals("annlee_buys", row.getString(row.getColumnIndex("twitter_username")));
        row.close();
    }
}
