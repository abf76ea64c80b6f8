// Stand-in for the vendor's proximity SDK part ContentClient$1: turns the content found for a place event into
// communications for the callback.
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.async.Future2;
import com.ralrelix.async.ResultCallback;
import com.ralrelix.internal.communication.Communication;
import com.ralrelix.internal.location.events.PlaceEvent;
import com.sdk.core.model.content.ContentDescriptor;

final class ContentClient$1 implements Future2<ContentDescriptor[]> {
    private final ContentClient client;
    private final Communication.TriggerType triggerType;
    private final PlaceEvent placeEvent;
    private final ResultCallback callback;

    ContentClient$1(ContentClient client, Communication.TriggerType triggerType, PlaceEvent placeEvent, ResultCallback callback) {
        this.client = client;
        this.triggerType = triggerType;
        this.placeEvent = placeEvent;
        this.callback = callback;
    }

    @Override
    public void onResult(ContentDescriptor[] contents) {
        callback.onSuccess(CommunicationFactory.toCommunications(contents != null ? contents : new ContentDescriptor[0], triggerType));
    }

    @Override
    public void onError(int statusCode, String errorMessage) {
        callback.onFailure(statusCode, errorMessage);
    }
}
