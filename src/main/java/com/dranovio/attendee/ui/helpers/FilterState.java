package com.dranovio.attendee.ui.helpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter applied across the lists: whether it is on, and the ids it selects.
 */
public final class FilterState {

    private static FilterState instance;

    public boolean enabled;
    public final List<String> items = new ArrayList<>();

    private FilterState() {
    }

    public static synchronized FilterState getInstance() {
        if (instance == null) {
            instance = new FilterState();
        }
        return instance;
    }
}
