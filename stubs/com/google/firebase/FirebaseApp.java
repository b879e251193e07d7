// Stand-in for FirebaseApp (not served): holds the application context the other Firebase stand-ins need; set up at app start by FirebaseInitProvider, or by the Firebase services when they are created.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets up the default app; later calls with the same application return it. (A different
     * application, as when a test host starts a fresh one in the same JVM, replaces it.)
     */
    public static synchronized FirebaseApp initializeApp(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        // Real FirebaseApp keeps the first default app; this replaces it.
        if (defaultApp == null || defaultApp.applicationContext != app) {
            defaultApp = new FirebaseApp(app);
        }
        return defaultApp;
    }

    /** For the stand-ins in other packages: the app context, or null while Firebase is not set up. */
    public static synchronized Context getDefaultContext() {
        return defaultApp == null ? null : defaultApp.applicationContext;
    }
}
