/*
 * Covers the choice MainActivity makes after its init request to the Host provider: an approved
 * MAC loads the web app, an unapproved one shows the auth view, and a provider that is down or
 * failing shows the network view or, when channels exist, opens OfflineActivity. Each test waits
 * for the loading view to go away, changes the provider's state, then runs init again through a
 * retry button or a pause and resume. setUp reads the MAC once through SystemApi so a test can
 * approve this very box.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.tv.TvContract;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.QueueDispatcher;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private Host host;
    private String mac;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        mac = new SystemApi(host.app).getMacAddr();
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    private static MainActivity waitForInit(MainActivity activity) throws InterruptedException {
        // Every outcome below ends with relLoad GONE, so this is the common signal that an init
        // run has finished.
        waitFor(() -> activity.binding.relLoad.getVisibility() == View.GONE);
        return activity;
    }

    private MainActivity start() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so init starts on its own.
        return waitForInit(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void approvedBoxLoadsWebAppWithInterface() throws Exception {
        host.provider.approvedMacs.add(mac);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.myWebView.getVisibility());
        assertEquals(host.provider.url("/app/index.html"), shadowOf(activity.myWebView).getLastLoadedUrl());
        assertNotNull(shadowOf(activity.myWebView).getJavascriptInterface(MainActivity.JS_INTERFACE_NAME));
        // The init request carried this box's MAC and the serial the host reports.
        assertEquals(mac, host.provider.lastInit.getString("mac"));
        assertEquals("SN0001", host.provider.lastInit.getString("serial"));
    }

    @Test
    public void unapprovedBoxShowsAuthViewAndRetryRunsInitAgain() throws Exception {
        // CAS card and IRD numbers offered by the input source stub.
        host.inputSource.card.putInt("cryptoguard_info_card_number", 1234567);
        host.inputSource.card.putInt("cryptoguard_info_ird_number", 42);
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.binding.authView.getVisibility());
        assertEquals(mac, activity.binding.macValue.getText().toString());
        assertEquals("robolectric", activity.binding.modelValue.getText().toString());
        assertEquals("SN0001", activity.binding.serialValue.getText().toString());
        // The card value is shown in a longer form than the number stored, while the IRD number is
        // shown as stored.
        assertEquals("001234567246", activity.binding.casCardValue.getText().toString());
        assertEquals("42", activity.binding.casIrdValue.getText().toString());

        host.provider.approvedMacs.add(mac);
        // Retry runs init again on the same activity; now that the MAC is approved, the auth view
        // hides.
        activity.binding.authRetryBtn.performClick();
        waitForInit(activity);
        assertEquals(View.GONE, activity.binding.authView.getVisibility());
        assertEquals(View.VISIBLE, activity.myWebView.getVisibility());
    }

    @Test
    public void providerDownShowsNetworkViewWithoutChannelsElseOfflineAndResumeRunsInitAgain() throws Exception {
        host.provider.statusUp = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitForInit(controller.get());
        assertEquals(View.VISIBLE, controller.get().binding.relView.getVisibility());
        // With no channels, the network view shows and no other activity is started.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        host.addChannel("1", "News", 1, 1, 101, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        // With one channel, the same provider failure opens OfflineActivity instead.
        controller.get().binding.retryBtn.performClick();
        waitForInit(controller.get());
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OfflineActivity.class.getName(), next.getComponent().getClassName());

        host.provider.statusUp = true;
        host.provider.approvedMacs.add(mac);
        // A pause and resume runs init again; with the provider up and the MAC approved, the web
        // app shows.
        controller.pause().resume();
        waitForInit(controller.get());
        assertEquals(View.VISIBLE, controller.get().myWebView.getVisibility());
    }

    @Test
    public void initErrorShowsNetworkViewAndRetryRunsInitAgain() throws Exception {
        // A QueueDispatcher answers only with queued responses, in order, in place of the host's
        // own routing.
        host.provider.server.setDispatcher(new QueueDispatcher());
        // The first init request gets an HTTP 500.
        host.provider.server.enqueue(new MockResponse().setResponseCode(500));
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.binding.relView.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.netLabel.getVisibility());

        // Replies for the retry's requests, taken in order; this init ends on the auth view, not
        // the web app.
        host.provider.server.enqueue(new MockResponse().setBody("{\"success\":true}"));
        host.provider.server.enqueue(new MockResponse().setBody("{\"success\":true,\"srv_epoch\":1}"));
        activity.binding.retryBtn.performClick();
        waitForInit(activity);
        assertEquals(View.GONE, activity.binding.relView.getVisibility());
        assertEquals(View.VISIBLE, activity.binding.authView.getVisibility());
    }
}
