package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class, qualifiers = "w411dp-h891dp-xxhdpi")
public class ExhibitorsTest {

    /** Lays the screen out at the phone's size, 1233 x 2673 px, as the device draws it. */
    private static void layout(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1233, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1233, 2673);
    }

    /** Whether v has a height and is drawn whole inside what the container shows. */
    private static boolean shownWithin(View v, View container) {
        Rect shown = new Rect();
        Rect drawn = new Rect();
        container.getGlobalVisibleRect(shown);
        return v.getHeight() > 0 && v.getGlobalVisibleRect(drawn) && drawn.height() == v.getHeight() && shown.contains(drawn);
    }

    /** On a phone-sized screen: cards with their actions, and details that scroll to the call line. */
    @Test
    public void myExhibitorsListsTheSyncedExhibitorsAndOpensOne() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("myexhibitors");
        TestDevice.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.exhibitorsList)).getChildCount() > 0);
        RecyclerView list = home.findViewById(R.id.exhibitorsList);
        assertEquals(3, list.getAdapter().getItemCount());
        List<String> texts = HomeMenu.texts(list.getChildAt(0));
        // The featured exhibitor comes first, under the featured label.
        assertTrue(texts.toString(), texts.contains("Acme Tools") && texts.contains("Booth : 101"));
        assertTrue(texts.toString(), texts.contains(home.getString(R.string.featured_exhibitor)));
        // The label heads its card; every exhibitor's card shows at once, each with its row of actions.
        layout(home);
        assertTrue(list.getChildAt(0).findViewById(R.id.separatortext).getBottom() <= list.getChildAt(0).findViewById(R.id.exihibitorCardLayout).getTop());
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(shownWithin(list.getChildAt(i).findViewById(R.id.exhibitorDetailCardActionLayout), list));
        }

        list.getChildAt(0).findViewById(R.id.exihibitorCardLayout).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ExhibitorInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("e1", next.getStringExtra("uid"));

        // The details scroll down to the exhibitor's phone number.
        ExhibitorInfoActivity info = Robolectric.buildActivity(ExhibitorInfoActivity.class, next).setup().get();
        TextView call = info.findViewById(R.id.call_company_button);
        View scroll = info.findViewById(R.id.exhibitor_cards_scrollview);
        TestDevice.idleUntil(() -> call.getText().toString().equals("555-0101"));
        layout(info);
        scroll.scrollTo(0, call.getBottom() - scroll.getHeight());
        assertTrue(shownWithin(call, scroll));
    }
}
