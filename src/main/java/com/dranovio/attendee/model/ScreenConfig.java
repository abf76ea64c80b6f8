/*
 * Gson model of screen layout: full-screen flag, home screen name and the menu sections.
 */
package com.dranovio.attendee.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ScreenConfig {

    @Expose
    @SerializedName("full_screen")
    public boolean fullScreen = false;

    @Expose
    @SerializedName("home_screen")
    public String homeScreen;

    @Expose
    @SerializedName("sections")
    public List<Section> sections = new ArrayList<>();

    /**
     * Keeps only sections with at least one item; for example, sections with 0 and 2 items leave
     * only the second. Gson fills the field directly, so sections read from JSON skip this filter.
     * A section whose items list is null throws NullPointerException.
     */
    public final void setSections(List<Section> sections) {
        synchronized (this) {
            List<Section> updatedSections = new ArrayList<>();
            for (Section section : sections)
                if (section.items.size() > 0)
                    updatedSections.add(section);

            this.sections = updatedSections;
        }
    }
}
