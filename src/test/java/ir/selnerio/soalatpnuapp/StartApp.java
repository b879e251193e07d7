/*
 * Follows at most one hand-off. If the launcher finishes itself and starts another activity, that
 * activity is built instead. It then runs about eight seconds of real and looper time, renders the
 * screen at exactly 1080 by 1920, and prints the file path along with the text.
 */
package ir.selnerio.soalatpnuapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The start command (see README): starts the backend stand-in, points the app at it, launches the
 * manifest's launcher under Robolectric and leaves a screenshot and the visible text of the screen
 * it reaches in target/start/. With -Dstart.user=1 a signed-in user is stored first, so the
 * launcher goes on to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.startServer();
        // Only the exact value "1" stores a signed-in user; any other value, or none, starts
        // signed out.
        if ("1".equals(System.getProperty("start.user"))) TestSupport.signIn("09121234567");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Only the first started intent is followed, and only when the launcher is finishing.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (activity.isFinishing() && next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        final Activity shown = activity;
        // Each pass advances the main looper by 50 ms and sleeps 50 ms of real time, about 160
        // passes in all, so answers from background threads can reach the screen.
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        View root = shown.getWindow().getDecorView();
        // The view tree is measured and laid out explicitly, with exact sizes, before drawing into
        // a bitmap of the same size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs leaves an existing directory as it
        // is.
        File dir = new File("target/start");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The text file's first line is the simple class name of the activity shown.
        String text = shown.getClass().getSimpleName() + "\n" + TestSupport.visibleText(root);
        Files.write(new File(dir, "screen.txt").toPath(), text.getBytes(StandardCharsets.UTF_8));
        System.out.println("== " + new File(dir, "screen.png").getAbsolutePath() + "\n" + text);
        // The server is stopped by hand here, since this class has no tearDown.
        TestSupport.server.stop();
    }
}
