// Stand-in for the Crashlytics kit (not served): a kit Fabric starts; it reports nowhere.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
