package com.dranovio.attendee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranovio.attendee.sync2.ShowInfoAction;
import com.ralrelix.internal.ServiceLocator;
import com.ralrelix.internal.places.PlaceManager;
import com.ralrelix.internal.rest.client.PutAsync;
import com.ralrelix.internal.rest.client.RestClient;
import com.ralrelix.sdk.future.FutureResult;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start hands place monitoring to the proximity SDK through GimbalManager when the
 * stored show row (from showInfo.jsp of the event web service stand-in) has beacons enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class GimbalManagerTest {

    @Test
    public void startWithBeaconsEnabledMonitorsPlaces() {
        AttendeeApp app = (AttendeeApp) TestDevice.prepare();
        GimbalManager.getInstance();
        GimbalManager.stopMonitoring();
        new ShowInfoAction().sendSync();
        assertTrue(AttendeeApp.isBeaconsEnabled());

        // The app starts again over the database that the first run stored.
        app.onCreate();
        TestDevice.idle();

        assertTrue(PlaceManager.getInstance().isMonitoring());
        // Its one visit listener, however often monitoring starts.
        assertEquals(1, PlaceManager.getInstance().listeners.size());

        GimbalManager.stopMonitoring();
        assertFalse(PlaceManager.getInstance().isMonitoring());
        assertFalse(ServiceLocator.getInstance().persistence.isEnabled());
    }

    /** The SDK's asynchronous PUT sends the object it is given as the body. */
    @Test
    public void asyncPutSendsItsBody() throws Exception {
        List<Object> sent = new ArrayList<>();
        RestClient client = (RestClient) Proxy.newProxyInstance(RestClient.class.getClassLoader(), new Class<?>[]{RestClient.class},
                (proxy, method, args) -> {
                    sent.add(method.getName() + " " + args[1]);
                    return null;
                });
        FutureResult<Void> done = new FutureResult<>();
        new PutAsync(client).putAsync("v10/settings", "{\"enabled\": true}", done);
        done.awaitResult();
        assertEquals("[put {\"enabled\": true}]", sent.toString());
    }
}
