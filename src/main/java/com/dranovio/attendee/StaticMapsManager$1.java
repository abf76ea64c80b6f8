package com.dranovio.attendee;

import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;

public final class StaticMapsManager$1 implements c.f {
    final StaticMapsManager staticMapsManager;
    public StaticMapsManager$1 (StaticMapsManager staticMapsManager){
        this.staticMapsManager = staticMapsManager;
    }
    @Override
    public final void a(c.z response) throws IOException {
        String linkString = response.g.d();
        Log.d("OKHTTPDEBUG", "Running StaticMapsManager : OK");
        // A body that fails to parse replaces any earlier JSON with the raw file. Parsing runs
        // only when some JSON exists.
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
    public final void a(IOException e) {
        // On this path, JSON from an earlier load is kept, and the raw file is read only when none
        // exists.
        if (staticMapsManager.staticMapsJson == null)staticMapsManager.staticMapsJson = StaticMapsManager.loadLocalStaticMaps();
        if(staticMapsManager.staticMapsJson != null)staticMapsManager.parseStaticMaps();
    }
}
