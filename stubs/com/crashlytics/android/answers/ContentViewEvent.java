// Stand-in for Crashlytics Answers' ContentViewEvent (not served).
package com.crashlytics.android.answers;

public class ContentViewEvent extends PredefinedEvent<ContentViewEvent> {
    public ContentViewEvent putContentType(String contentType) {
        // A null value is stored here, unlike Answers, which drops it.
        predefinedAttributes.put("contentType", contentType);
        return this;
    }

    public ContentViewEvent putContentName(String contentName) {
        predefinedAttributes.put("contentName", contentName);
        return this;
    }

    @Override
    String getPredefinedType() {
        return "contentView";
    }
}
