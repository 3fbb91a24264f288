/*
 * Exercises the websocket action processors directly against a created MainActivity: the lookup
 * from action name to processor, how userId is carried into replies, whether a factory reset
 * replies before clearing data, and the rule that only one speed test runs at a time. Every reply
 * goes through the sender lambda into sent, which later assertions read while a speed test may
 * still be writing to it. tearDown stops any speed test, since SpeedTestService holds its state
 * statically and it would otherwise run into the next test.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;

import com.dalrotra.mtssistb.service.httpwebsocket.WebsocketSender;
import com.dalrotra.mtssistb.service.network.SpeedTestService;
import com.dalrotra.mtssistb.service.socketactions.WSCheckDeviceProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSCpuMonitorProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSFactoryResetProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSForceOtaUpdateProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSGetDVBSignalQualityProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSGetDVBSignalStrengthProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSMessageProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSNotificationProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSPingProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSRestartProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSSpeedTestProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSStopPingProcessor;
import com.dalrotra.mtssistb.service.socketactions.WSStopSpeedTestProcessor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class SocketProcessorRulesTest {
    /**
     * A thread-safe list, since speed-test replies may arrive from another thread while waitFor
     * reads it.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Only the payload is kept; the event name is dropped.
     */
    private final WebsocketSender sender = (event, data) -> sent.add(data);
    private Host host;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        // The activity is only created, not started or resumed.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        // the init ends here, not in a later test's main looper
        waitFor(() -> activity.binding.relLoad.getVisibility() == View.GONE);
    }

    @After
    public void tearDown() throws Exception {
        SpeedTestService.stopSpeedTest();
        host.shutdown();
    }

    @Test
    public void eachActionGetsItsProcessor() {
        Map<String, Class<?>> processors = Map.ofEntries(Map.entry("check_device", WSCheckDeviceProcessor.class),
                Map.entry("ping", WSPingProcessor.class), Map.entry("stop_ping", WSStopPingProcessor.class),
                Map.entry("speed_test", WSSpeedTestProcessor.class), Map.entry("stop_speed_test", WSStopSpeedTestProcessor.class),
                Map.entry("cpu_monitor", WSCpuMonitorProcessor.class), Map.entry("restart_device", WSRestartProcessor.class),
                Map.entry("factory_reset", WSFactoryResetProcessor.class), Map.entry("ota_update", WSForceOtaUpdateProcessor.class),
                Map.entry("notification", WSNotificationProcessor.class),
                Map.entry("signal_strength", WSGetDVBSignalStrengthProcessor.class),
                Map.entry("signal_quality", WSGetDVBSignalQualityProcessor.class));
        // Each call builds a processor, and only its class is compared.
        processors.forEach((action, type) -> assertEquals(type, WSMessageProcessor.getInstance(action, activity, sender).getClass()));
        // A name outside the twelve throws instead of returning a processor.
        assertThrows(IllegalArgumentException.class, () -> WSMessageProcessor.getInstance("unknown", activity, sender));
    }

    @Test
    public void userIdIsMinusOneWithoutTheKeyAndKeptOnABadPayload() throws Exception {
        // One instance takes all three payloads, so a userId read from one can carry into the next
        // reply.
        WSStopSpeedTestProcessor stop = new WSStopSpeedTestProcessor(activity, sender);
        stop.process("{\"userId\":4}");
        stop.process("not json");
        // sent[1] answers the bad payload and still holds 4 from the first; a valid payload
        // without userId then resets it to −1.
        assertEquals(4, new JSONObject(sent.get(1)).getInt("userId"));
        stop.process("{}");
        assertEquals(-1, new JSONObject(sent.get(2)).getInt("userId"));
    }

    @Test
    public void factoryResetRepliesBeforeTheUserDataIsCleared() {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<Boolean> clearedAtReply = new CopyOnWriteArrayList<>();
        // The sender records whether user data was already cleared at the moment the reply goes
        // out.
        new WSFactoryResetProcessor(activity, (event, data) -> clearedAtReply.add(shadowOf(am).isApplicationUserDataCleared()))
                .process("{\"userId\":3}");
        // One reply, sent while the data was still there; the clearing comes after it.
        assertEquals(List.of(false), clearedAtReply);
        assertTrue(shadowOf(am).isApplicationUserDataCleared());
    }

    private static Object speedTestUrl() throws ReflectiveOperationException {
        // testSpeedUrl is static, hence get(null); it holds the URL of the speed test that is
        // running.
        Field url = SpeedTestService.class.getDeclaredField("testSpeedUrl");
        url.setAccessible(true);
        return url.get(null);
    }

    /** As IOSocket hands on a speed_test event: a new processor for each. */
    private void speedTest(String url) throws Exception {
        WSMessageProcessor.getInstance("speed_test", activity, sender).process(new JSONObject().put("url", url).put("userId", 1).toString());
    }

    private long packets(String progress) {
        // Counts replies whose progress field is exactly the given text, such as "100%" once per
        // finished test.
        return sent.stream().filter(s -> s.contains("\"progress\":\"" + progress + "\"")).count();
    }

    @Test
    public void aSpeedTestTurnsAwayAnotherUntilItFinishesOrFails() throws Exception {
        MockWebServer files = new MockWebServer();
        // Two 2,000,000-byte bodies, for the first and fourth tests; the second and third go to
        // port 9 and never reach this server.
        files.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2_000_000])));
        files.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2_000_000])));
        files.start();
        String first = files.url("/first.bin").toString();
        speedTest(first);
        // Sent while the first test runs, so it is turned away and testSpeedUrl keeps the first
        // URL.
        speedTest("http://127.0.0.1:9/second.bin");
        assertEquals(first, speedTestUrl());
        waitFor(() -> packets("100%") == 1);
        // nothing listens on port 9: the test fails, and the next one runs
        speedTest("http://127.0.0.1:9/third.bin");
        // A failed test reports progress "-1%" and frees the slot for the next one.
        waitFor(() -> packets("-1%") == 1);
        speedTest(files.url("/fourth.bin").toString());
        waitFor(() -> packets("100%") == 2);
        // The server saw only the first and then the fourth; the trailing space ties the match to
        // the whole path before the protocol.
        assertTrue(files.takeRequest().getRequestLine().contains("/first.bin "));
        assertTrue(files.takeRequest().getRequestLine().contains("/fourth.bin "));
        files.shutdown();
    }
}
