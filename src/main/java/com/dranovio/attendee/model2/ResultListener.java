/*
 * Callback that markSuccess runs after it sets the request's status to 200.
 */
package com.dranovio.attendee.model2;

public interface ResultListener {
	void onComplete(ServiceRequest request);
}
