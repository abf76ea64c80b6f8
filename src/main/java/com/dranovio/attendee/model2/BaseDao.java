/*
 * Base sender whose send does nothing; JsonWebServiceDao overrides it.
 */
package com.dranovio.attendee.model2;

public class BaseDao {
	public void send(ServiceRequest req, boolean background){	}
}
