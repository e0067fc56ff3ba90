// Stand-in for Google Analytics' Tracker (play-services-analytics is not served here): keeps the hits it is
// sent in memory and logs them; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> hits = new ArrayList<>();

    /**
     * Only stores and logs the hit, unlike the library's Tracker, which sends it to Analytics.
     */
    public void send(Map<String, String> params) {
        hits.add(params);
        Log.i("Tracker", "hit " + params);
    }
}
