// Stand-in for FirebaseMessaging (short name com.google.firebase.messaging.a_2; not served): keeps the topics subscribed to in memory and writes each to the log.
package com.google.firebase.messaging;

import android.util.Log;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class a_2 {
    private static final String TAG = "FirebaseMessaging";
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final a_2 INSTANCE = new a_2();

    private final Set<String> topics = new LinkedHashSet<>();

    private a_2() {
    }

    /** getInstance. */
    public static a_2 a() {
        return INSTANCE;
    }

    /** subscribeToTopic: a topic name, with or without the "/topics/" prefix. */
    public void a(String topic) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (topics) {
            if (topics.add(topic)) {
                Log.i(TAG, "Subscribed to topic " + topic);
            }
        }
    }
}
