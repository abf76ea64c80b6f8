package com.dranovio.attendee.pdfview;

/**
 * A page could not be drawn.
 */
public class RenderingException extends Exception {

    public RenderingException(String message) {
        super(message);
    }
}
