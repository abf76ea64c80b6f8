/*
 * Plain holder of a link's title, subtitle, image URL and target URL.
 */
package com.dranovio.attendee.model;

public final class Link {

    public String title;
    public String subtitle;
    public String imageUrl;
    public String url;

    /**
     * Builds a Link with all four fields set from the arguments.
     */
    public static Link create(final String title, final String subtitle, final String imageUrl, final String url) {
        final Link link = new Link();

        link.title = title;
        link.subtitle = subtitle;
        link.imageUrl = imageUrl;
        link.url = url;

        return link;
    }

}
