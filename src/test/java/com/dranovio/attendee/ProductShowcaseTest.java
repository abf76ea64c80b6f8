package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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
public class ProductShowcaseTest {

    @Test
    public void productsMenuListsTheShowcaseAndOpensAProduct() {
        TestDevice.prepare();
        WebActionRunner.getInstance().runUnauthenticatedActions();
        HomeActivity home = HomeMenu.open("newproduct");
        TestDevice.idleUntil(() -> ((RecyclerView) home.findViewById(R.id.product_list)).getChildCount() > 0);
        RecyclerView list = home.findViewById(R.id.product_list);
        List<String> texts = HomeMenu.texts(list);
        assertTrue(texts.toString(), texts.contains("Claw Hammer"));

        HomeMenu.click(list, "Claw Hammer");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("pd1", next.getStringExtra(AppConstants.EXTRA_PRODUCT_UID));
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, next).setup().get();
        TestDevice.idleUntil(() -> HomeMenu.texts(detail.getWindow().getDecorView()).contains("Claw Hammer"));
        List<String> details = HomeMenu.texts(detail.getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("H-100") && details.contains("Acme Tools"));
    }
}
