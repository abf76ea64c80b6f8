/*
 * Callback interface that delivers one string result through onResult.
 */
package com.dranovio.attendee.feedback.callback;

public interface StringCallback {
    void onResult(String content);
}
