// Stand-in for the vendor's proximity SDK part ContentClient: what a content lookup at the vendor's server needs.
// The server is a plain stand-in: the REST client points at the Persistence addresses.
package com.ralrelix.internal.communication.delivery;

import com.ralrelix.internal.persistence.Persistence;
import com.ralrelix.internal.rest.client.RestClient;
import com.ralrelix.internal.rest.client.UrlBuilder;

public class ContentClient {
    public final DelayedCommunicationStore deliveryStore;
    public final RestClient executor;
    public final Persistence registrationProvider;
    public final UrlBuilder urlBuilder;

    public ContentClient(DelayedCommunicationStore deliveryStore, RestClient executor, Persistence registrationProvider) {
        this.deliveryStore = deliveryStore;
        this.executor = executor;
        this.registrationProvider = registrationProvider;
        this.urlBuilder = new UrlBuilder(registrationProvider);
    }
}
