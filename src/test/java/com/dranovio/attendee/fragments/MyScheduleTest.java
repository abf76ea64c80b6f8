package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.dranovio.attendee.AddPersonalAppointmentActivity;
import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SessionDetailsTest;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.attendee.sync.WebActionRunner;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J10: My Schedule lists the attendee's sessions and the personal appointments they add. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class MyScheduleTest {

    @Test
    public void myScheduleShowsAddedSessionAndPersonalAppointment() {
        TestDevice.prepare();
        TestDevice.signIn("Gomez", "500103");
        WebActionRunner.getInstance().runUnauthenticatedActions();
        TestDevice.addToSchedule("s2");

        HomeActivity home = HomeMenu.open("myschedule");
        shadowOf(home).clickMenuItem(R.id.add_personal_appt_menu_item);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AddPersonalAppointmentActivity.class.getName(), next.getComponent().getClassName());
        AddPersonalAppointmentActivity addAppointment = Robolectric.buildActivity(AddPersonalAppointmentActivity.class, next).setup().get();
        ((EditText) addAppointment.findViewById(R.id.personal_appointment_title_edit)).setText("Lunch with Ana");
        addAppointment.findViewById(R.id.personal_appointment_save_button).performClick();
        assertTrue(addAppointment.isFinishing());

        home = HomeMenu.open("myschedule");
        RecyclerView list = home.findViewById(R.id.myScheduleList);
        TestDevice.idleUntil(() -> {
            SessionDetailsTest.layout(list);
            return HomeMenu.texts(list).contains("Lunch with Ana");
        });
        assertTrue(HomeMenu.texts(list).contains("Fastener Workshop"));
    }
}
