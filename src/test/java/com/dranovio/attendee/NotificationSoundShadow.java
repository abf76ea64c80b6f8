package com.dranovio.attendee;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * The device's notification sound. Robolectric's RingtoneManager finds no ringtone, where a device
 * always has its default one; here it hands out a ringtone that plays silently.
 * robolectric.properties declares both for every test.
 */
@Implements(RingtoneManager.class)
public class NotificationSoundShadow {

    @Implementation
    protected static Ringtone getRingtone(Context context, Uri ringtoneUri) {
        return Shadow.newInstanceOf(Ringtone.class);
    }

    /** The ringtone's player, without a speaker. */
    @Implements(Ringtone.class)
    public static class Silent {

        @Implementation
        protected void play() {
        }

        @Implementation
        protected void stop() {
        }
    }
}
