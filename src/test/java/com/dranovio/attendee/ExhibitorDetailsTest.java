/*
 * Loads the event data, opens exhibitor e1's details and checks what the screen shows and where
 * each of its buttons leads: dialling, e-mail, website, each social page and the press-release
 * list. Each click is followed by getNextStartedActivity, so every button's intent is read right
 * after it starts and checked for its action, data or extra.
 */
package com.dranovio.attendee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ExhibitorDetailsTest {

    @Test
    public void detailsShowTheExhibitorAndOpenItsPressReleases() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        // As the exhibitor list opens it.
        Intent open = new Intent(TestDevice.prepare(), ExhibitorInfoActivity.class).putExtra("uid", "e1");
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, open).setup().get();
        // The wait ends only once both the exhibitor's name and its showcase product are shown.
        TestDevice.idleUntil(() -> HomeMenu.texts(info.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Acme Tools", "Claw Hammer")));
        List<String> texts = HomeMenu.texts(info.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("555-0101") && texts.contains("Booth 101"));
        // Its product from the showcase.
        assertTrue(texts.toString(), texts.contains("Claw Hammer"));

        // Its phone, e-mail, website and social buttons, on a phone.
        shadowOf(info.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // With the telephony feature set just above, the call button starts a dial intent for the
        // exhibitor's phone number.
        info.findViewById(R.id.call_company_button).performClick();
        Intent call = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:555-0101", call.getDataString());
        info.findViewById(R.id.email_company_button).performClick();
        // The e-mail button starts an outer intent whose EXTRA_INTENT holds the SEND intent, and
        // the address is read from that inner intent.
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"info@acme.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        info.findViewById(R.id.company_website_button).performClick();
        Intent site = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://acme.example", site.getDataString());
        int[] social = {R.id.exh_facebook_button, R.id.exh_google_button, R.id.exh_twitter_button, R.id.exh_linkedin_button};
        // A Twitter handle opens its page.
        String[] pages = {"https://facebook.example/acme", "https://google.example/acme", "https://www.twitter.com/acmetools", "https://linkedin.example/acme"};
        // social and pages are parallel arrays: button i must be visible and must open pages[i] in
        // OpenWebViewActivity through its URL extra.
        for (int i = 0; i < social.length; i++) {
            assertEquals(View.VISIBLE, info.findViewById(social[i]).getVisibility());
            info.findViewById(social[i]).performClick();
            Intent page = shadowOf(info).getNextStartedActivity();
            assertEquals(OpenWebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(pages[i], page.getStringExtra("URL"));
        }

        info.findViewById(R.id.view_pressrelease_button).performClick();
        Intent press = shadowOf(info).getNextStartedActivity();
        assertEquals(ViewPressReleaseActivity.class.getName(), press.getComponent().getClassName());
        assertEquals("e1", press.getStringExtra("uid"));
        // The press-release screen is set up with the started intent, which carries uid e1, and
        // its list is awaited before its texts are read.
        ViewPressReleaseActivity releases = Robolectric.buildActivity(ViewPressReleaseActivity.class, press).setup().get();
        TestDevice.idleUntil(() -> ((ListView) releases.findViewById(R.id.press_release_list_view)).getChildCount() > 0);
        assertTrue(HomeMenu.texts(releases.findViewById(R.id.press_release_list_view)).contains("Acme launches a hammer"));
    }
}
