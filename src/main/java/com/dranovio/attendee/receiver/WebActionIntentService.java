/*
 * Runs a web action chosen by the SERVICE_ACTION_NAME string extra; the one recognised name starts
 * a registrants-delta request through sendAsync, and any other value does nothing.
 */
package com.dranovio.attendee.receiver;

import android.app.IntentService;
import android.content.Intent;

import com.dranovio.attendee.sync2.A2ARegistrantsDeltaWebAction;

public class WebActionIntentService extends IntentService {

    public WebActionIntentService(){
        super("WebActionIntentService");
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        String serviceActionName=intent.getStringExtra("SERVICE_ACTION_NAME");
        switch (serviceActionName){
            // The extra must equal this label exactly, including the .jsp suffix.
            case "a2aRegistrantsListDelta.jsp":
                A2ARegistrantsDeltaWebAction a2aRegistrantsDeltaWebAction=new A2ARegistrantsDeltaWebAction();
                a2aRegistrantsDeltaWebAction.sendAsync();
                break;
        }
    }
}
