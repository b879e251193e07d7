// Stand-in for Google Analytics' HitBuilders (not served): only the screen-view builder.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class ScreenViewBuilder {
        private final Map<String, String> params = new HashMap<>();

        public ScreenViewBuilder() {
            params.put("&t", "screenview");
        }

        /** The hit parameters. */
        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
