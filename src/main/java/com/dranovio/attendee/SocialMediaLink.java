/*
 * Holds one social media link. Its three constructors cover a show code, an event id, or neither;
 * an event id of 0 and a null show code mean none.
 */
package com.dranovio.attendee;

import android.graphics.Bitmap;

/**
 * holds the social media links
 * 
 */
public final class SocialMediaLink {

  public SocialMediaLink(String name2, String url2, int eid, Bitmap icon2,
      String iconUrl) {
    this.name = name2;
    this.url = url2;
    this.showCode = null;
    this.eventId = eid;
    this.icon = icon2;
    this.iconUrl = iconUrl;
  }

  public SocialMediaLink(String name2, String url2, String showCode2,
      Bitmap icon2, String iconUrl) {
    this.name = name2;
    this.url = url2;
    this.showCode = showCode2;
    this.eventId = 0;
    this.icon = icon2;
    this.iconUrl = iconUrl;
  }

  public SocialMediaLink(String name2, String url2, Bitmap icon2, String iconUrl) {
    this.name = name2;
    this.url = url2;
    this.showCode = null;
    this.eventId = 0;
    this.icon = icon2;
    this.iconUrl = iconUrl;
  }

  public Bitmap icon;

  public String iconUrl;
  
  public String name;

  public String showCode;
  public String url;
  /**
   * Written only by the constructors; 0 when no event id was given.
   */
  private int eventId;
}
