/*
 * Carries one chat typing event between Android components as a Parcelable. writeToParcel writes
 * the four fields in a fixed order, and the private constructor, reached through CREATOR, reads
 * them back in that same order.
 */
package com.dranovio.attendee.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A typing event of the chat: who types to whom in which room; status 1 while typing, 0 when
 * stopped.
 */
public final class ChatEvent implements Parcelable {

    public final String source;
    public final String target;
    public final int status;
    public final String room;

    public ChatEvent(String source, String target, int status, String room) {
        this.source = source;
        this.target = target;
        this.status = status;
        this.room = room;
    }

    private ChatEvent(Parcel parcel) {
        // The reads must follow the write order in writeToParcel (source, target, status, room);
        // swapping the order of two strings would silently swap those fields.
        this(parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString());
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(source);
        parcel.writeString(target);
        parcel.writeInt(status);
        parcel.writeString(room);
    }

    public static final Parcelable.Creator<ChatEvent> CREATOR = new Parcelable.Creator<ChatEvent>() {
        @Override
        public ChatEvent createFromParcel(Parcel parcel) {
            return new ChatEvent(parcel);
        }

        @Override
        public ChatEvent[] newArray(int size) {
            return new ChatEvent[size];
        }
    };
}
