/*
 * Runs one of the app's activities headless under Robolectric and reports what it shows. main
 * hands this class to JUnitCore, whose single test installs the Host fixtures, seeds channels and
 * card values, builds the activity named by the activity property and advances the main looper in
 * 20 ms steps. It then walks the decor view tree to print it and renders the window into a PNG.
 * The host is installed before the activity is built, so what the activity queries in onCreate
 * already exists, and it is shut down last.
 */
package com.dalrotra.mtssistb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.tv.TvContract;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import stubs.Host;

/**
 * Starts one of the app's activities under Robolectric with the stand-ins of stubs/, prints what
 * its screen shows and writes a PNG of its window to target/screen-NAME.png.
 * -Dactivity=MainActivity|OfflineActivity|CaMenuActivity|OtaUpdateActivity;
 * -Dapproved=false leaves this box off the provider's approved list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // runClasses runs the @Test method with the runner named in @RunWith, so the Robolectric
        // sandbox and the @Config qualifiers apply when started from main as well.
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        // The exit status is 0 only when the test passed, so a calling script can check it;
        // System.exit also ends the JVM with any threads the activity left running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Host host = new Host().install();
        // Only the exact string "false" skips this; an absent or any other value adds the MAC that
        // SystemApi reports for this app to approvedMacs.
        if (!"false".equals(System.getProperty("approved"))) {
            host.provider.approvedMacs.add(new SystemApi(host.app).getMacAddr());
        }
        // Three channels are seeded before the activity starts, so any screen that lists channels
        // has entries to show.
        host.addChannel("1", "News", 1, 1, 101, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "teletext=1");
        host.addChannel("2", "Sport", 1, 1, 102, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        host.addChannel("10", "Movies", 1, 2, 201, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        host.inputSource.card.putInt("cryptoguard_info_card_number", 1234567);
        host.inputSource.card.putInt("cryptoguard_info_ird_number", 42);
        // Points the update screen's download target into target/, beside the screenshots, before
        // any activity can read the static field.
        OtaUpdateActivity.FILE_PATH = "target/update.zip";

        // The class is looked up by simple name in this class's package, e.g.
        // -Dactivity=OfflineActivity becomes com.dalrotra.mtssistb.OfflineActivity; asSubclass
        // throws ClassCastException for a class that is not an Activity, and setup() drives it
        // through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).setup().get();
        // two seconds, the app's clock kept in step with the real one
        for (int i = 0; i < 100; i++) {
            // idleFor moves the main looper's clock ahead and runs what falls due; 100 steps of 20
            // ms give 2000 ms, and the sleep lets threads on the real clock, such as runInit's
            // worker thread, post their results before the screen is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " shows:");
        print(root, "");
        // The bitmap takes the decor view's laid-out size, the window set by @Config, 1280 x 720
        // px at mdpi; NATIVE graphics mode is what makes draw put real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String file = "target/screen-" + name + ".png";
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window written to " + file);
        host.shutdown();
    }

    /**
     * Prints the visible subtree depth-first, one line per view, indented two spaces per level:
     * class name, resource entry name, text with newlines shown as " | ", and a WebView's last
     * loaded URL. A view that is not VISIBLE is left out together with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only positive ids are looked up; an id with no resource entry throws, which the catch
        // below swallows so the line is still printed.
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id without a name
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText().toString().replace("\n", " | ")).append('"');
        }
        if (view instanceof WebView) {
            // The shadow reports the URL last passed to loadUrl, since Robolectric's WebView
            // renders no page.
            line.append(" url=").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
