// Stand-in for Google Analytics' HitBuilders (short name com.google.android.gms.analytics.e; not served): only the screen-view builder.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class e {
    /** HitBuilders.ScreenViewBuilder. */
    public static class c {
        private final Map<String, String> params = new HashMap<>();

        public c() {
            params.put("&t", "screenview");
        }

        /** build: the hit parameters. */
        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }
}
