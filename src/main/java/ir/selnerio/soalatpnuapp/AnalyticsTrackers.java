/*
 * Keeps one AnalyticsTrackers for the whole process. Each Target maps to a Tracker, and the
 * tracker is created the first time get is asked for that target.
 */
package ir.selnerio.soalatpnuapp;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics tracker per target, each made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    /**
     * Created on the first getInstance call, not when the class loads.
     */
    private static AnalyticsTrackers instance;

    private final Map<Target, Tracker> trackers = new HashMap<Target, Tracker>();

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            instance = new AnalyticsTrackers();
        }
        return instance;
    }

    /**
     * Synchronized, so two threads asking for the same target at once get one shared Tracker
     * instead of each storing its own. Later calls return the stored one.
     */
    public synchronized Tracker get(Target target) {
        Tracker tracker = trackers.get(target);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(target, tracker);
        }
        return tracker;
    }
}
