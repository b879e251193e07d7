// Stand-in for the Crashlytics kit (short name com.crashlytics.android.a_2 = com.crashlytics.android.Crashlytics; not served): a kit Fabric starts; it reports nowhere.
package com.crashlytics.android;

public class a_2 {
    public a_2() {
    }

    @Override
    public String toString() {
        return "Crashlytics";
    }
}
