/*
 * Gson model of a menu item, with every field exposed under its JSON name, including filter fields
 * and a type.
 */
package com.dranovio.attendee.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public final class MenuItem2 {

    @Expose
    @SerializedName("identifier")
    public String identifier;

    @Expose
    @SerializedName("displayName")
    public String displayName;

    /**
     * Boxed, so it stays null when the JSON has no displayOrder.
     */
    @Expose
    @SerializedName("displayOrder")
    public Long displayOrder;

    @Expose
    @SerializedName("fontawesomeCode")
    public String fontAwesomeCode;

    @Expose
    @SerializedName("colorCode")
    public String colorCode;

    @Expose
    @SerializedName("type")
    public String type;


    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("fontFamily")
    public String fontFamily;

    @Expose
    @SerializedName("filterMasterUid")
    public String filterMasterUid;

    @Expose
    @SerializedName("filterGroupUid")
    public String filterGroupUid;

    @Expose
    @SerializedName("filterGroupStatus")
    public String filterGroupStatus;


    /**
     * Copies seven fields from ItemDetails. type, filterMasterUid, filterGroupUid and
     * filterGroupStatus are left null, because ItemDetails has none of them.
     */
    public MenuItem2(ItemDetails item) {
        identifier = item.identifier;
        displayName = item.displayName;
        displayOrder = item.displayOrder;
        fontAwesomeCode = item.fontAwesomeCode;
        colorCode = item.colorCode;
        url = item.url;
        fontFamily = item.fontFamily;
    }

}
