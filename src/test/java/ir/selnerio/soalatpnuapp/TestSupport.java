package ir.selnerio.soalatpnuapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

/** Starts the backend stand-in, points the app at it, and waits on background work. */
public final class TestSupport {
    public static BackendServer server;
    private static final List<MainActivity> mainActivities = new ArrayList<>();

    private TestSupport() {
    }

    /** A fresh server and app state for each test: no stored login, nothing cached. */
    public static BackendServer startServer() {
        // A test that skipped tearDown leaves its server running, so it is stopped here before a
        // new one starts.
        if (server != null) server.stop();
        // Only MainActivities created from this call on are closed by tearDown.
        mainActivities.clear();
        // FileProvider keeps its roots per authority; each test has its own storage folders.
        try {
            // sCache is a private field found by name. If the support library renames it, this
            // throws and every test fails at setup.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Every MainActivity is recorded, including those opened by intents rather than by
        // startMain, so tearDown can close them all.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                if (a instanceof MainActivity) mainActivities.add((MainActivity) a);
            }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        // Port 0 lets the system pick a free port. getPort reports the port it chose.
        server = BackendServer.start(0);
        AppConfig.isDebugMode = true;
        AppConfig.serverHost = "127.0.0.1:" + server.getPort();
        // With these proxy properties set, HttpURLConnection sends requests for any host to the
        // local server, not only requests for serverHost.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        AppConfig.activeDatabase = new CacheDatabase(RuntimeEnvironment.getApplication());
        AppConfig.selectedCourseName = null;
        AppConfig.selectedCourseTitle = null;
        AppConfig.selectedCourseId = 0;
        AppConfig.downloadFolder = null;
        return server;
    }

    /**
     * Ends a test: its MainActivities are stopped and destroyed, so that their pollers, sliders
     * and timers no longer post to the main looper of the tests after it, and the server stops.
     */
    public static void tearDown() {
        for (MainActivity a : mainActivities) {
            android.app.Instrumentation lifecycle = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
            try {
                lifecycle.callActivityOnPause(a);
                lifecycle.callActivityOnStop(a);
                lifecycle.callActivityOnDestroy(a);
            } catch (RuntimeException alreadyGone) {
            }
        }
        mainActivities.clear();
        // This needs startServer to have run first, or server is null.
        server.stop();
    }

    /** Makes a user on the server and stores its login as the sign-in does. Returns {id, rand}. */
    public static String[] signIn(String cell) {
        String[] ids = server.createUser(cell, "کاربر آزمایشی");
        AppConfig.activeDatabase.putValue("userId", ids[0]);
        AppConfig.activeDatabase.putValue("userRand", ids[1]);
        AppConfig.selectedCourseName = ids[0];
        AppConfig.selectedCourseTitle = ids[1];
        return ids;
    }

    /**
     * The video dialog was seen with its box ticked, so it stays away: the startup posts it late,
     * where it would otherwise become the latest dialog in a test that checks another.
     */
    public static void videoSeen() {
        AppConfig.activeDatabase.putValue("video_message_dont_show", "true");
        AppConfig.activeDatabase.putValue("last_videos_update_html_int", "3");
    }

    /** Idles the main looper until the condition holds, failing after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
        // Wall-clock time, because the server answers on real threads that do not follow the
        // looper's clock.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // A condition that throws, for example before its views exist, counts as not yet
                // true.
                if (Boolean.TRUE.equals(condition.call())) return;
            } catch (Exception ignored) {
            }
            // The condition is checked once more before this test, so even a timeout of 0
            // evaluates it once.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                // The pause lets the server threads and other background threads finish work that
                // idling the looper cannot run.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void waitFor(String what, Callable<Boolean> condition) {
        waitFor(what, 10000, condition);
    }

    /** Launches MainActivity and waits until it shows the home screen. */
    public static MainActivity startMain() {
        final MainActivity a = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("home", () -> shown(a) instanceof ir.selnerio.soalatpnuapp.fragments.HomeFragment);
        return a;
    }

    /** The fragment shown in MainActivity's container. */
    public static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container_frame);
    }

    /** All visible text under a view, one piece a line. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            // A view with empty text adds no line.
            if (t != null && t.length() > 0) out.append(t).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
