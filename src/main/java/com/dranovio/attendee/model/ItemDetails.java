/*
 * Gson model of a menu item's details, read only through @Expose fields named as in the JSON.
 */
package com.dranovio.attendee.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * MenuItem2's constructor reads the package-private fields directly, which works because it is in
 * the same package.
 */
public final class ItemDetails {
        @Expose
        @SerializedName("displayOrder")
        Long displayOrder;
        @Expose
        @SerializedName("displayName")
        public String displayName;
        @Expose
        @SerializedName("fontawesomeCode")
        String fontAwesomeCode;
        @Expose
        @SerializedName("colorCode")
        String colorCode;
        @Expose
        @SerializedName("identifier")
        public String identifier;
        @Expose
        @SerializedName("fontFamily")
        String fontFamily;
        @Expose
        @SerializedName("url")
        public String url;
    }
