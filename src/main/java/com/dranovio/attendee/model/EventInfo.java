/*
 * Parcelable record of a calendar event: id, text fields, time zones, times and integer flags.
 */
package com.dranovio.attendee.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dranovio.attendee.util.ImageLoader;

public final class EventInfo implements Parcelable {

    public String eventId;
    public String title;
    public String description;
    public String location;
    public String timeZoneId;
    public String displayTimeZone;
    public int transparency;
    public int visibility;
    public long startTime;
    public long endTime;
    public int status;

    /**
     * The visibility argument is stored in transparency, while visibility and status are both set
     * to 1. endTime stays 0, and displayTimeZone starts as a copy of timeZoneId.
     */
    public EventInfo(final String eventId, final String title, final String description, final String location, final int visibility, final long startTime, final String timeZoneId) {
        this.eventId = eventId;
        this.timeZoneId = timeZoneId;
        this.displayTimeZone = timeZoneId;
        this.title = title;
        this.description = description;
        this.location = location;
        this.startTime = startTime;
        this.transparency = visibility;
        this.status = 1;
        this.visibility = 1;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor field for field, with
     * displayTimeZone last; any change to one needs the same change to the other.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(eventId);
        parcel.writeString(title);
        parcel.writeString(description);
        parcel.writeString(location);
        parcel.writeString(timeZoneId);
        parcel.writeInt(transparency);
        parcel.writeInt(visibility);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        parcel.writeInt(status);
        parcel.writeString(displayTimeZone);
    }

    /**
     * Raw Creator; newArray returns an EventInfo[] of the requested size.
     */
    public static final Parcelable.Creator<EventInfo> CREATOR = new Parcelable.Creator() {
        public Object createFromParcel(Parcel parcel) {
            return new EventInfo(parcel);
        }

        public Object[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    protected EventInfo(Parcel parcel) {
        this.eventId = parcel.readString();
        this.title = parcel.readString();
        this.description = parcel.readString();
        this.location = parcel.readString();
        this.timeZoneId = parcel.readString();
        this.transparency = parcel.readInt();
        this.visibility = parcel.readInt();
        this.startTime = parcel.readLong();
        this.endTime= parcel.readLong();
        this.status = parcel.readInt();
        this.displayTimeZone = parcel.readString();
    }
}
