/*
 * Loads each font from the app's assets/fonts folder once per name and serves later requests from
 * a static map.
 */
package com.dranovio.attendee.ui;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Class of helper methods to work with a cache of typefaces
 *
 */
public final class TypefaceCache {

    /**
     * A plain HashMap without synchronization, whose entries last for the life of the process.
     */
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context ctx, String name) {
        Typeface t = cache.get(name);
        // On a miss the name gets a "fonts/" prefix, e.g. "Body.ttf" loads "fonts/Body.ttf", and
        // the result is cached.
        if (t == null) {
            t = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + name);
            cache.put(name, t);
        }
        return t;
    }

}
