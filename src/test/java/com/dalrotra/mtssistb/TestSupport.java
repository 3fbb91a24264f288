/*
 * Static helpers for Robolectric activity tests. waitFor polls a condition while running the main
 * looper and sleeping, so background threads can progress. startApproved registers this box's MAC
 * with the provider before building MainActivity, then waits for its web view. js fetches the
 * bridge object the web view exposes. licenceHelper builds an ExoPlayer OfflineLicenseHelper over
 * a proxy media DRM with fixed remaining durations.
 */
package com.dalrotra.mtssistb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.Host;

final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper until condition holds; other threads (HTTP, init) work meanwhile. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A step of 0 runs only main-looper tasks already due, without moving the looper's clock.
        waitFor(0, condition);
    }

    /** As waitFor, moving the main looper's clock on by stepMillis each round. */
    static void waitFor(long stepMillis, BooleanSupplier condition) throws InterruptedException {
        // The 15-second deadline is wall-clock time, independent of how far the looper's clock is
        // moved.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition has failed, so a condition that holds on a late
            // round still passes; once the deadline is past, the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            advance(stepMillis);
            Thread.sleep(20);
        }
    }

    /** Starts MainActivity on a box the provider approves and waits for the web app. */
    static MainActivity startApproved(Host host) throws InterruptedException {
        // The MAC is added before the activity is built, so requests made while it starts already
        // find the box approved.
        host.provider.approvedMacs.add(new SystemApi(host.app).getMacAddr());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.myWebView.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** The object the web app calls as window.Android. */
    static WebAppInterface js(MainActivity activity) {
        return (WebAppInterface) shadowOf(activity.myWebView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME);
    }

    /** A licence helper over a media DRM that reports the given remaining licence and playback seconds. */
    static OfflineLicenseHelper licenceHelper(long licenceSec, long playbackSec) {
        // The proxy answers three methods by name; licenceHelper(3600, 600), for example, reports
        // "3600" and "600" as string key statuses. Every other method returns false when its
        // return type is boolean, else null.
        ExoMediaDrm drm = (ExoMediaDrm) Proxy.newProxyInstance(ExoMediaDrm.class.getClassLoader(), new Class<?>[]{ExoMediaDrm.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "openSession":
                            return new byte[]{1};
                        case "queryKeyStatus":
                            return Map.of("LicenseDurationRemaining", String.valueOf(licenceSec),
                                    "PlaybackDurationRemaining", String.valueOf(playbackSec));
                        case "getCryptoType":
                            return C.CRYPTO_TYPE_UNSUPPORTED;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        // The manager uses this one proxy for Widevine, and the local callback answers each key
        // request with an empty byte array.
        DefaultDrmSessionManager manager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, new ExoMediaDrm.AppManagedProvider(drm))
                .build(new LocalMediaDrmCallback(new byte[0]));
        return new OfflineLicenseHelper(manager, new DrmSessionEventListener.EventDispatcher());
    }

    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
