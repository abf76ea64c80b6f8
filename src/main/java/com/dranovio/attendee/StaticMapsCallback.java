/*
 * Handles the OkHttp reply for the static maps JSON by storing it in the StaticMapsManager's
 * staticMapsJson and then having the manager parse it. A body that does not parse as JSON, or a
 * failed call, falls back to StaticMapsManager.loadLocalStaticMaps(). Parsing is skipped when no
 * JSON is found either way.
 */
package com.dranovio.attendee;

import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

public final class StaticMapsCallback implements okhttp3.Callback {
    final StaticMapsManager staticMapsManager;
    public StaticMapsCallback (StaticMapsManager staticMapsManager){
        this.staticMapsManager = staticMapsManager;
    }
    @Override
    public final void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
        String linkString = response.body().string();
        Log.d("OKHTTPDEBUG", "Running StaticMapsManager : OK");
        try {
            staticMapsManager.staticMapsJson = new JSONObject(linkString);
        } catch (Exception e) {
            e.printStackTrace();
            staticMapsManager.staticMapsJson = StaticMapsManager.loadLocalStaticMaps();
        }
        if (staticMapsManager.staticMapsJson == null)staticMapsManager.staticMapsJson = StaticMapsManager.loadLocalStaticMaps();
        if (staticMapsManager.staticMapsJson != null)staticMapsManager.parseStaticMaps();

    }

    @Override
    public final void onFailure(okhttp3.Call call, IOException e) {
        // A failed call keeps any JSON the manager already holds, and reads the local copy only
        // when it holds none.
        if (staticMapsManager.staticMapsJson == null)staticMapsManager.staticMapsJson = StaticMapsManager.loadLocalStaticMaps();
        if(staticMapsManager.staticMapsJson != null)staticMapsManager.parseStaticMaps();
    }
}
