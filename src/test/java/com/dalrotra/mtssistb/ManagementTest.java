/*
 * Drives the box's management socket through the stub SocketServer. Each remote command is emitted
 * as an event whose name ends in the device MAC, and the test checks the reply event and its side
 * effect. setUp writes the server URL to preferences before the approved activity starts, then
 * connects through the JS interface and waits for successful-connection. This way every test
 * starts on a live, joined connection.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Host;
import stubs.SocketServer;

@RunWith(RobolectricTestRunner.class)
public class ManagementTest {
    private Host host;
    private SocketServer server;
    private MainActivity activity;
    private String mac;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        server = new SocketServer().start();
        // The MAC is read through SystemApi, the same source the box uses for its event names and
        // deviceId.
        mac = new SystemApi(host.app).getMacAddr();
        // commit() stores the URL synchronously, so it is in place before the activity is started.
        host.app.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE).edit().putString("socketURL", server.url("")).commit();
        activity = TestSupport.startApproved(host);
        TestSupport.js(activity).connectToSocket("77", "view-9");
        waitFor(() -> server.sent("successful-connection") != null);
    }

    @After
    public void tearDown() throws Exception {
        // The client connection is closed before the server stops, and the host is shut down last.
        activity.ioSocket.closeConnection();
        server.stop();
        host.shutdown();
    }

    @Test
    public void connectJoinsRoomsWithDeviceAndCustomerInQuery() throws Exception {
        // The server keeps a record of what the connection sent at connect time. deviceId and
        // customerId must be the MAC and the id given to connectToSocket.
        JSONObject connected = server.find(r -> r.has("connected")).getJSONObject("connected");
        assertEquals(mac, connected.getString("deviceId"));
        assertEquals("77", connected.getString("customerId"));
        // the box joins both rooms, then tells it is connected
        waitFor(() -> server.find(r -> "join".equals(r.optString("event")) && "view-9".equals(r.optString("data"))) != null);
        assertEquals(mac, server.sent("successful-connection"));
        assertEquals("77", activity.mSysApi.getSharedVar("customerId"));
    }

    @Test
    public void connectingAgainKeepsOneConnection() throws Exception {
        // Two more connect calls must not leave extra live connections.
        TestSupport.js(activity).connectToSocket("77", "view-9");
        TestSupport.js(activity).connectToSocket("77", "view-9");
        // the box joins its two rooms on each connection it keeps
        waitFor(() -> server.sentAll("join").size() >= 4);
        // One check_device emit must get exactly one answer. A second connection still listening
        // would answer twice.
        server.emit("check_device-" + mac, new JSONObject());
        waitFor(() -> server.sent("connectionSuccessful-" + mac) != null);
        // The wait gives any duplicate answer time to arrive before the replies are counted.
        Thread.sleep(500);
        assertEquals(1, server.sentAll("connectionSuccessful-" + mac).size());
    }

    @Test
    public void anEventWithoutPayloadIsDropped() throws Exception {
        // The listener is called directly with no arguments. The test passes as long as this does
        // not throw.
        waitFor(() -> !activity.ioSocket.getSocket().listeners("check_device-" + mac).isEmpty());
        activity.ioSocket.getSocket().listeners("check_device-" + mac).get(0).call();
    }

    @Test
    public void checkDeviceAnswersConnectionSuccessful() throws Exception {
        server.emit("check_device-" + mac, new JSONObject());
        waitFor(() -> server.sent("connectionSuccessful-" + mac) != null);
        assertEquals(mac, new JSONObject((String) server.sent("connectionSuccessful-" + mac)).getString("deviceId"));
    }

    /**
     * Waits for the MAC-suffixed reply event, then parses its payload, which arrives as a JSON
     * string.
     */
    private JSONObject reply(String event) throws Exception {
        waitFor(() -> server.sent(event + "-" + mac) != null);
        return new JSONObject((String) server.sent(event + "-" + mac));
    }

    @Test
    public void pingSendsEachLineThenTheWholeResult() throws Exception {
        // Two pings to 127.0.0.1. Each output line is sent as a pinging event, and the full output
        // is sent with its packets-transmitted summary.
        server.emit("ping-" + mac, new JSONObject().put("pingCount", 2).put("url", "127.0.0.1").put("userId", 5));
        waitFor(() -> server.sentAll("pinging-" + mac).stream().anyMatch(d -> d.toString().contains("2 packets transmitted")
                && d.toString().contains("PING 127.0.0.1")));
        JSONObject line = reply("pinging");
        assertEquals(5, line.getInt("userId"));
        assertTrue(line.getString("ping").startsWith("PING 127.0.0.1"));
    }

    @Test
    public void stopPingCancelsTheRunningPing() throws Exception {
        // Thirty pings to localhost, stopped after the first two lines have arrived.
        server.emit("ping-" + mac, new JSONObject().put("pingCount", 30).put("url", "localhost").put("userId", 5));
        waitFor(() -> server.sentAll("pinging-" + mac).size() >= 2);
        server.emit("stop_ping-" + mac, new JSONObject().put("userId", 5));
        assertEquals("stopped_ping", reply("networkChecked").getString("meta"));
        // After 1.5 s no pinging payload may carry the summary line, which shows the ping did not
        // run to its end.
        Thread.sleep(1500);
        assertTrue(server.sentAll("pinging-" + mac).stream().noneMatch(d -> d.toString().contains("packets transmitted")));
    }

    @Test
    public void speedTestDownloadsTheServersFileAndStops() throws Exception {
        // The URL points at a file on the stub server, which records the download request.
        server.emit("speed_test-" + mac, new JSONObject().put("url", server.speedTestFile()).put("userId", 6));
        waitFor(() -> server.sentAll("currentSpeedTestProgress-" + mac).stream().anyMatch(d -> d.toString().contains("\"100")));
        assertTrue(server.find(r -> r.has("download")) != null);
        // The last progress event must carry a speed in Mb/s and the userId from the command.
        JSONObject last = new JSONObject((String) server.sentAll("currentSpeedTestProgress-" + mac).get(
                server.sentAll("currentSpeedTestProgress-" + mac).size() - 1));
        assertTrue(last.getString("speed").endsWith("Mb/s"));
        assertEquals(6, last.getInt("userId"));
        server.emit("stop_speed_test-" + mac, new JSONObject().put("userId", 6));
        assertEquals("Speed test stopped", reply("speed_test_stopped").getString("message"));
    }

    @Test
    public void cpuMonitorReportsThermalCpuRamAndUptime() throws Exception {
        // The payload is text, not a JSONObject, and its quotes are backslash-escaped, so the
        // handler must accept this escaped form.
        server.emit("cpu_monitor-" + mac, "{\\\"userId\\\":8}");
        JSONObject monitor = reply("cpuMonitoring");
        assertEquals(8, monitor.getInt("userId"));
        double cpu = monitor.getDouble("cpuUsage");
        assertTrue(cpu >= 0 && cpu <= 100);
        assertTrue(monitor.getDouble("ramUsage") > 0);
        assertTrue(monitor.getLong("sysUptime") > 0);
        assertTrue(monitor.has("thermal"));
    }

    @Test
    public void restartRepliesThenReboots() throws Exception {
        // The reply is sent first; the reboot is seen afterwards on the shadow PowerManager.
        server.emit("restart_device-" + mac, new JSONObject().put("userId", 3));
        assertEquals("Device restarted", reply("device_restarted").getString("message"));
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        waitFor(() -> shadowOf(pm).getTimesRebooted() == 1);
    }

    @Test
    public void factoryResetRepliesThenClearsUserData() throws Exception {
        server.emit("factory_reset-" + mac, new JSONObject().put("userId", 3));
        assertEquals(3, reply("factory_reset").getInt("userId"));
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // A factory reset shows up as the shadow ActivityManager reporting that application user
        // data was cleared.
        waitFor(() -> shadowOf(am).isApplicationUserDataCleared());
    }

    @Test
    public void otaUpdateOpensTheUpdateScreen() throws Exception {
        server.emit("ota_update-" + mac, new JSONObject().put("userId", 3));
        assertEquals("Ota update finished", reply("ota_update_success").getString("message"));
        assertEquals(OtaUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationIsAcknowledgedAndGivenToTheWebAppOnce() throws Exception {
        // This event name has no MAC suffix. The fields naslov, poruka and group are copied into
        // the acknowledgement and the stored notification.
        server.emit("notification", new JSONObject().put("naslov", "Title").put("poruka", "Text").put("group", "g1"));
        waitFor(() -> server.sent("recvMessage") != null);
        JSONObject ack = new JSONObject((String) server.sent("recvMessage"));
        assertEquals("77", ack.getString("customerId"));
        assertEquals("g1", ack.getString("group"));
        waitFor(() -> String.valueOf(shadowOf(activity.myWebView).getLastLoadedUrl()).contains("notification"));
        WebAppInterface js = TestSupport.js(activity);
        JSONObject info = new JSONObject(js.getNotificationInfo());
        assertEquals("Title", info.getString("naslov"));
        assertEquals("Text", info.getString("poruka"));
        // The notification is handed out once; a second read returns an empty string.
        assertEquals("", js.getNotificationInfo());
    }

    @Test
    public void signalEventsSendTheStoredSignalValues() throws Exception {
        // The signal replies send the values stored in shared vars, not fresh readings.
        activity.mSysApi.setSharedVar("signalStrength", "61");
        activity.mSysApi.setSharedVar("signalQuality", "87");
        server.emit("signal_strength-" + mac, new JSONObject());
        server.emit("signal_quality-" + mac, new JSONObject());
        assertEquals("61", reply("signalStrength").getString("signalStrength"));
        assertEquals("87", reply("signalQuality").getString("signalQuality"));
    }
}
