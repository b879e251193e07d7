// Stand-in for Firebase's RemoteMessage (not served): a push message's sender and data payload, read from the message intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data;

    /** The "from" extra is the sender; every other String extra is a data entry. */
    public RemoteMessage(Bundle bundle) {
        Map<String, String> d = new LinkedHashMap<>();
        String f = null;
        if (bundle != null) {
            f = bundle.getString("from");
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                // Real getData also drops google.*, gcm.* and collapse_key extras.
                if (!"from".equals(key) && value instanceof String) {
                    d.put(key, (String) value);
                }
            }
        }
        this.from = f;
        this.data = Collections.unmodifiableMap(d);
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
