/*
 * Opens the express registration dialog from the home screen's slide menu after signing in. It
 * then checks that the dialog shows the registration number and that its barcode image holds a
 * bitmap.
 */
package com.dranovio.attendee.fragments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dranovio.attendee.HomeActivity;
import com.dranovio.attendee.HomeMenu;
import com.dranovio.attendee.SyncStateShadow;
import com.dranovio.attendee.TestDevice;
import com.dranovio.csattendee.e685a.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncStateShadow.class)
public class ExpressBarcodeTest {

    @Test
    public void expressRegistrationShowsTheRegistrationNumberAndItsBarcode() {
        TestDevice.prepare();
        TestDevice.signIn("Lee", "500101");
        HomeActivity home = HomeMenu.start();
        // As the slide menu's express_reg item opens it.
        SlideMenuFragment menu = (SlideMenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.menuContainer);
        BarcodeDialogFragment dialog = BarcodeDialogFragment.newInstance();
        dialog.setCancelable(false);
        dialog.show(menu.getChildFragmentManager(), "expressReg");
        // Idle runs the pending fragment transaction, and only after it does the dialog have a
        // view to read.
        TestDevice.idle();
        List<String> texts = HomeMenu.texts(dialog.getView());
        assertTrue(texts.toString(), texts.contains("500101"));
        ImageView barcode = dialog.getView().findViewById(R.id.imgview_expreg_barcode);
        // The cast expects the barcode to be set as a BitmapDrawable, and a null bitmap fails the
        // test.
        assertNotNull(((BitmapDrawable) barcode.getDrawable()).getBitmap());
    }
}
