/*
 * Holds one ad banner's target, image URL, link, timestamp, icon bitmap and type string, and turns
 * the type string into a numeric code.
 */
package com.dranovio.attendee;

import android.graphics.Bitmap;

public final class AdBanner {
	private Bitmap icon;
	
	public String target;
	public String imageUrl;
	public String url;
	public long timestamp;
	
	private String type;
	
	public AdBanner(String target, String type, Bitmap icon, String imageUrl, long timestamp, String url){
		this.target = target;
		this.icon = icon;
		this.type = type;
		this.imageUrl = imageUrl;
		this.timestamp = timestamp; 
		this.url = url;
	}
	/**
	 * The type "exhibitor" yields 1; any other type, such as "sponsor", yields 0.
	 */
	public final int getTypeCode() {
		return type.equals("exhibitor") ? 1 : 0;
	}
}
