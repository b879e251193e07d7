// Stand-in for the Google Analytics Tracker (not served): keeps the screen name and writes each hit it sends to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";
    private final Map<String, String> fields = new HashMap<>();

    public Tracker() {
    }

    /** The screen name goes with every later hit. */
    public void setScreenName(String screenName) {
        synchronized (fields) {
            fields.put("&cd", screenName);
        }
    }

    /** The hit is the tracker's fields overlaid with the hit's own parameters. */
    public void send(Map<String, String> params) {
        Map<String, String> hit = new LinkedHashMap<>();
        synchronized (fields) {
            hit.putAll(fields);
        }
        if (params != null) {
            hit.putAll(params);
        }
        Log.i(TAG, "Hit: " + hit);
    }
}
