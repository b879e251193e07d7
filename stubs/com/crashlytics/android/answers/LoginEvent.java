// Stand-in for Crashlytics Answers' LoginEvent (not served).
package com.crashlytics.android.answers;

public class LoginEvent extends PredefinedEvent<LoginEvent> {
    public LoginEvent putMethod(String method) {
        // A null method is stored here, unlike Answers, which drops it.
        predefinedAttributes.put("method", method);
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        predefinedAttributes.put("success", Boolean.toString(success));
        return this;
    }

    @Override
    String getPredefinedType() {
        return "login";
    }
}
