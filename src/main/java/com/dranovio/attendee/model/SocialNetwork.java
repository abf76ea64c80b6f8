/*
 * Fixed set of social network and feed sources.
 */
package com.dranovio.attendee.model;

public enum SocialNetwork {

    TWITTER,
    INSTAGRAM,
    FACEBOOK,
    LINKEDIN,
    RSSFEED,
    YOUTUBE
}
