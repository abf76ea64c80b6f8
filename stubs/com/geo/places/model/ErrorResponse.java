// Stand-in for the vendor's proximity SDK part ErrorResponse: the error body of a failed server call.
package com.geo.places.model;

public class ErrorResponse {
    public int statusCode;
    public String errorMessage;
}
