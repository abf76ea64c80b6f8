/*
 * Gson model of a menu section: name, style, sequence, items and additional items.
 */
package com.dranovio.attendee.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class Section {

    @Expose
    @SerializedName("displayName")
    public String displayName;

    @Expose
    @SerializedName("style")
    public String style;

    @Expose
    @SerializedName("sequence")
    public Long sequence;

    /**
     * Starts empty, so the size check in ScreenConfig.setSections works on a Section built in
     * code.
     */
    @Expose
    @SerializedName("items")
    public List<MenuItem2> items = new ArrayList<>();

    @Expose
    @SerializedName("additional_items")
    public List<ItemDetails> additionalItems = new ArrayList<>();
}
