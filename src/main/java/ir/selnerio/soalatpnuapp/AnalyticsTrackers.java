package ir.selnerio.soalatpnuapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one analytics tracker per target, each made on first use.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers instance;

    private final Map<Target, com.google.android.gms.analytics.h> trackers = new HashMap<Target, com.google.android.gms.analytics.h>();

    public static synchronized AnalyticsTrackers getInstance() {
        if (instance == null) {
            instance = new AnalyticsTrackers();
        }
        return instance;
    }

    public synchronized com.google.android.gms.analytics.h get(Target target) {
        com.google.android.gms.analytics.h tracker = trackers.get(target);
        if (tracker == null) {
            tracker = new com.google.android.gms.analytics.h();
            trackers.put(target, tracker);
        }
        return tracker;
    }
}
