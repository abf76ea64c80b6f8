package com.dranovio.attendee.sync2;

import com.dranovio.attendee.AttendeeApp;
import com.dranovio.attendee.provider.AttendeeContract;

/**
 * Started after a registrants delta is applied: has the provider index the community tables
 * (attendee, rxd, rxo) that the attendee list queries join by token.
 */
public final class TableIndexWebAction extends WebServiceBase {

    public void execute() {
        AttendeeApp.getAppContext().getContentResolver().call(AttendeeContract.BASE_URI, "createTableIndexes", null, null);
    }
}
