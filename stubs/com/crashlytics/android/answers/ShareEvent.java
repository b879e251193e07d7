// Stand-in for Crashlytics Answers' ShareEvent (not served).
package com.crashlytics.android.answers;

public class ShareEvent extends PredefinedEvent<ShareEvent> {
    public ShareEvent putMethod(String method) {
        predefinedAttributes.put("method", method);
        return this;
    }

    @Override
    String getPredefinedType() {
        return "share";
    }
}
