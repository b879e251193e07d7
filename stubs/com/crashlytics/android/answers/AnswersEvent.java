// Stand-in for Crashlytics Answers' AnswersEvent (not served): the custom attributes every event carries.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent> {
    final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public T putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return self();
    }

    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** The event's name and its fields, as written to the log. */
    abstract String describe();

    @Override
    public String toString() {
        return describe() + " customAttributes=" + customAttributes;
    }
}
