// Stand-in for Crashlytics Answers' PredefinedEvent (not served): an event with a fixed type and predefined fields.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class PredefinedEvent<T extends PredefinedEvent> extends AnswersEvent<T> {
    final Map<String, Object> predefinedAttributes = new LinkedHashMap<>();

    abstract String getPredefinedType();

    @Override
    String describe() {
        return getPredefinedType() + " " + predefinedAttributes;
    }
}
