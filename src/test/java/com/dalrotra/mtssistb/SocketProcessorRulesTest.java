package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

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

@RunWith(RobolectricTestRunner.class)
public class SocketProcessorRulesTest {
    private final List<String> sent = new CopyOnWriteArrayList<>();
    private final WebsocketSender sender = (event, data) -> sent.add(data);
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @After
    public void tearDown() {
        SpeedTestService.stopSpeedTest();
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
        processors.forEach((action, type) -> assertEquals(type, WSMessageProcessor.getInstance(action, activity, sender).getClass()));
        assertThrows(IllegalArgumentException.class, () -> WSMessageProcessor.getInstance("unknown", activity, sender));
    }

    @Test
    public void userIdIsMinusOneWithoutTheKeyAndKeptOnABadPayload() throws Exception {
        WSStopSpeedTestProcessor stop = new WSStopSpeedTestProcessor(activity, sender);
        stop.process("{\"userId\":4}");
        stop.process("not json");
        assertEquals(4, new JSONObject(sent.get(1)).getInt("userId"));
        stop.process("{}");
        assertEquals(-1, new JSONObject(sent.get(2)).getInt("userId"));
    }

    private static Object speedTestUrl() throws ReflectiveOperationException {
        Field url = SpeedTestService.class.getDeclaredField("testSpeedUrl");
        url.setAccessible(true);
        return url.get(null);
    }

    @Test
    public void aSpeedTestTurnsAwayAnotherUntilItReachesOneHundredPercent() throws Exception {
        MockWebServer files = new MockWebServer();
        files.enqueue(new MockResponse().setBody(new Buffer().write(new byte[2_000_000])));
        files.start();
        String first = files.url("/first.bin").toString();
        WSSpeedTestProcessor processor = new WSSpeedTestProcessor(activity, sender);
        processor.process(new JSONObject().put("url", first).put("userId", 1).toString());
        processor.process(new JSONObject().put("url", "http://127.0.0.1:9/second.bin").put("userId", 1).toString());
        assertEquals(first, speedTestUrl());
        waitFor(() -> sent.stream().anyMatch(s -> s.contains("\"100.00%\"")));
        processor.process(new JSONObject().put("url", "http://127.0.0.1:9/third.bin").put("userId", 1).toString());
        assertEquals("http://127.0.0.1:9/third.bin", speedTestUrl());
        files.shutdown();
    }
}
