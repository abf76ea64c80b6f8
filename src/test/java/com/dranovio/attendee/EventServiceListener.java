package com.dranovio.attendee;

import java.security.Security;

import org.conscrypt.Conscrypt;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import chatservice.ChatService;
import eventservice.EventService;

/**
 * Starts the event web service stand-in from stubs/ before the first test of the run, so that
 * this JVM trusts its certificate from its first HTTPS connection on, and the chat server stand-in
 * beside it. Their stored state lives as long as the run.
 */
public final class EventServiceListener extends RunListener {

    @Override
    public void testRunStarted(Description description) throws Exception {
        // Conscrypt first, as Robolectric installs it for the app's side of each connection.
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
        EventService.start(EventService.PORT).trustInThisJvm();
        ChatService.start(ChatService.PORT);
    }
}
