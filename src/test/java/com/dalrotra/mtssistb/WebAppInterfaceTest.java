/*
 * Exercises the WebAppInterface object that MainActivity exposes to its web app as a JavaScript
 * interface. setUp marks the provider's distribution as DVB-C and starts an approved activity, so
 * every test begins with the web view visible. Each test calls bridge methods and checks the
 * effects through Robolectric shadows, the provider's mock web server, the TV channel table, or
 * the requests and state of host.inputSource. Work that runs on the main looper or on other
 * threads is awaited with advance(10) or waitFor before asserting.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    private Host host;
    private MainActivity activity;
    private WebAppInterface js;
    private String mac;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        mac = new SystemApi(host.app).getMacAddr();
        // Set before the activity starts; with DVB-C, isHybrid reports 1 below, as in
        // SystemApiTest.
        host.provider.distributionType = "DVB-C";
        activity = TestSupport.startApproved(host);
        js = TestSupport.js(activity);
    }

    @After
    public void tearDown() throws Exception {
        host.shutdown();
    }

    /**
     * Looks up the channel table by display number and returns the display name of the first
     * match, or null when none matches; try-with-resources closes the cursor.
     */
    private String channelName(String displayNumber) {
        try (Cursor c = host.app.getContentResolver().query(TvContract.Channels.CONTENT_URI, null,
                TvContract.Channels.COLUMN_DISPLAY_NUMBER + " = ?", new String[]{displayNumber}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(TvContract.Channels.COLUMN_DISPLAY_NAME)) : null;
        }
    }

    @Test
    public void deviceInfoAndSettings() {
        assertEquals(Build.MODEL, js.getValueByName("STB_model"));
        assertEquals(Build.MANUFACTURER, js.getValueByName("product_name"));
        assertEquals(mac, js.getValueByName("MACAddress"));
        assertEquals("100", js.getValueByName("SoftwareVersion"));
        assertEquals("bzv", js.getValueByName("Authenticator"));
        assertEquals("no", js.getValueByName("isSysApp"));
        assertEquals("customer-0001", js.getValueByName("customer_guid"));
        // A name never stored reads as null, not as an empty string.
        assertNull(js.getValueByName("neverStored"));

        // powerSaveTime is given in hours and sets the screen-off timeout in seconds: 2 gives 2 ×
        // 3600 = 7200.
        js.setValueByName("powerSaveTime", "2");
        assertEquals(7200, activity.SCREEN_OFF_TIME_OUT);
        // 24 hours gives 86400 − 900 = 85500, fifteen minutes short of a full day, while the
        // stored value stays the hours string "24".
        js.setValueByName("powerSaveTime", "24");
        assertEquals(24 * 3600 - 900, activity.SCREEN_OFF_TIME_OUT);
        assertEquals("24", js.getValueByName("powerSaveTime"));
        js.setValueByName("widevineUrl", "https://lic");
        assertEquals("https://lic", js.getValueByName("widevineUrl"));

        assertEquals("SN0001", js.getSerial());
        assertEquals("100", js.getFwRelease());
        assertEquals(35, js.getSdkVersion());
        assertEquals(mac, js.getMacAddr());
        assertEquals("ANDROID", js.getApplicationType());
        assertEquals("com.dalrotra.mtssistb", js.getPackageName());
        assertTrue(js.methodExists("play"));
        assertFalse(js.methodExists("noSuchMethod"));
        assertEquals(1, js.isHybrid());
        // Both spellings answer with the same partner id.
        assertEquals(1, js.getPartnerId());
        assertEquals(1, js.getParnterId());
        js.showToast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemCalls() throws Exception {
        // The reboot takes effect only after advance(10) runs the main looper, so the check
        // follows it.
        js.reboot();
        TestSupport.advance(10);
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        assertEquals(List.of("App controled reboot"), shadowOf(pm).getRebootReasons());

        js.shutDown();
        TestSupport.advance(10);
        // Shutdown is requested by starting an activity with the internal REQUEST_SHUTDOWN action.
        assertEquals("com.android.internal.intent.action.REQUEST_SHUTDOWN", shadowOf(activity).getNextStartedActivity().getAction());

        js.enableDisableADB();
        assertEquals("1", js.getValueByName("adbEnabled"));

        // Counting requests first shows that clearCache makes the web app load from the server
        // again by the time the view is visible.
        int requests = host.provider.server.getRequestCount();
        js.clearCache();
        TestSupport.advance(10);
        waitFor(() -> activity.myWebView.getVisibility() == View.VISIBLE);
        assertTrue(host.provider.server.getRequestCount() > requests);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and one stored channel, checkNetworkOk opens OfflineActivity.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.addChannel("1", "News", 1, 1, 101, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        js.checkNetworkOk();
        TestSupport.advance(10);
        assertEquals(OfflineActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        js.terminateApp();
        TestSupport.advance(10);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void appsAndFirmwareCheck() throws Exception {
        // Registers tv.other.app as installed with version 2.0 and a MAIN/LAUNCHER activity, so
        // its version can be read and a launch target resolved.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "tv.other.app";
        installed.versionName = "2.0";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "tv.other.app";
        shadowOf(activity.getPackageManager()).installPackage(installed);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("tv.other.app", "tv.other.app.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launch.getComponent());
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launch.getComponent(), new IntentFilter(Intent.ACTION_MAIN) {{
            addCategory(Intent.CATEGORY_LAUNCHER);
        }});
        assertEquals("2.0", js.getPackageVersion("tv.other.app"));
        // An absent package gives an empty string, not null.
        assertEquals("", js.getPackageVersion("not.installed"));

        js.startExternalApp("tv.other.app");
        TestSupport.advance(10);
        assertEquals("tv.other.app.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        host.provider.files.put("app.apk", new byte[]{'P', 'K', 3, 4});
        // Offering the installed version 2.0 starts no installer session; offering 2.1 downloads
        // /data/app.apk and opens a session for the package.
        js.installAPP(host.provider.url("/data/app.apk"), "tv.other.app", "2.0");
        TestSupport.advance(10);
        assertTrue(installer.getAllSessions().isEmpty());
        js.installAPP(host.provider.url("/data/app.apk"), "tv.other.app", "2.1");
        TestSupport.advance(10);
        waitFor(() -> !installer.getAllSessions().isEmpty());
        assertEquals("tv.other.app", installer.getAllSessions().get(0).getAppPackageName());
        // Discards one recorded request; the one after it must be the APK download.
        host.provider.server.takeRequest();
        assertEquals("/data/app.apk", host.provider.server.takeRequest().getPath());

        js.uninstallAPP("tv.other.app");
        TestSupport.advance(10);
        // Uninstalling goes through PackageInstaller, whose shadow keeps the status receiver given
        // for the package.
        assertNotNull(shadowOf(installer).getLastUninstalledStatusReceiver("tv.other.app"));

        // An OTA version equal to the firmware release 100 starts nothing; 101 starts
        // OtaUpdateActivity.
        activity.mSysApi.setSharedVar("otaFwVersion", "100");
        js.checkOtaUpgrade();
        TestSupport.advance(10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.mSysApi.setSharedVar("otaFwVersion", "101");
        js.checkOtaUpgrade();
        TestSupport.advance(10);
        assertEquals(OtaUpdateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dvbcChannelManagement() throws Exception {
        // A tuning string with freq and sr adds channel 5. One with only onid, tsid and svid adds
        // nothing, so channel 6 is still absent after the looper runs.
        js.addDvbcChan("freq:330|sr:6875|onid:8|tsid:9|svid:300", "5", "Five");
        waitFor(() -> "Five".equals(channelName("5")));
        js.addDvbcChan("onid:8|tsid:9|svid:301", "6", "Six");
        TestSupport.advance(10);
        assertNull(channelName("6"));

        // A radio service at 330 MHz in the input source's transponder list, for the scan below to
        // find and store as channel 7.
        ContentValues radio = new ContentValues();
        radio.put("frequency", 330);
        radio.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER, "7");
        radio.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "Radio");
        radio.put(TvContract.Channels.COLUMN_SERVICE_TYPE, TvContract.Channels.SERVICE_TYPE_AUDIO);
        host.inputSource.transponders.add(radio);
        js.startScan(330, 6875, "64qam", false, true);
        waitFor(() -> "Radio".equals(channelName("7")));
        // The latest request sent to the input source is the scan; it carries the symbol rate,
        // modulation and retune flag passed to startScan.
        Intent scan = host.inputSource.requests.get(host.inputSource.requests.size() - 1);
        assertEquals(6875, scan.getIntExtra("symbolrate", 0));
        assertEquals("64qam", scan.getStringExtra("modulation"));
        assertTrue(scan.getBooleanExtra("retune", false));
        js.stopScan();
        // stopScan shows up as a beacon.bm.scancancel request becoming the latest one.
        waitFor(() -> host.inputSource.requests.get(host.inputSource.requests.size() - 1).getAction().equals("beacon.bm.scancancel"));

        // Clearing audio channels removes only radio channel 7, leaving video channel 5 until
        // clearDvbcVideoChans.
        js.clearDvbcAudioChans();
        assertNull(channelName("7"));
        assertEquals("Five", channelName("5"));
        js.clearDvbcVideoChans();
        assertNull(channelName("5"));
        // clearDvbcDb removes even a channel of service type OTHER, but not at once, hence
        // waitFor.
        host.addChannel("8", "Eight", 1, 1, 1, TvContract.Channels.SERVICE_TYPE_OTHER, "");
        js.clearDvbcDb();
        waitFor(() -> channelName("8") == null);
    }

    @Test
    public void casRequestsAnswersAndMessages() throws Exception {
        // Values the input source returns in its CA info and subscription answers.
        host.inputSource.card.putInt("cryptoguard_info_card_number", 123);
        host.inputSource.card.putInt("cryptoguard_info_ird_number", 42);
        host.inputSource.card.putInt("cryptoguard_info_ca_id", 7);
        host.inputSource.subscription.putString("cryptoguard_subscriptiondata", "BASIC");
        js.refreshCasInfo();
        // casMaturity is waited for as the sign that the CAS answers have been stored.
        waitFor(() -> activity.mSysApi.getSharedVar("casMaturity") != null);
        // The card number is stored formatted, not as the raw 123: with IRD 42 it reads 00123242.
        assertEquals("00123242", activity.mSysApi.getSharedVar("casCard"));
        assertEquals("42", activity.mSysApi.getSharedVar("casIrd"));
        assertEquals("7", activity.mSysApi.getSharedVar("casCaId"));
        assertEquals("BASIC", activity.mSysApi.getSharedVar("casSubscription"));
        // 18 is the input source's starting maturity level.
        assertEquals("18", activity.mSysApi.getSharedVar("casMaturity"));

        // The PIN changes only because the old PIN matches the input source's initial 0000. The
        // new PIN 4321 then authorises the maturity change to 12 and the unlock.
        js.dvbChangePin("0000", "4321");
        waitFor(() -> host.inputSource.pin.equals("4321"));
        js.dvbChangeMaturity("4321", "12");
        waitFor(() -> "12".equals(activity.mSysApi.getSharedVar("casMaturity")));
        js.dvbUnlockPin("4321");
        waitFor(() -> host.inputSource.requests.stream().anyMatch(r -> "cryptoguard_unlock_using_pin".equals(r.getStringExtra("camenu"))
                && "4321".equals(r.getStringExtra("pincode"))));

        // a locked channel waits for the viewer's PIN: the box sends none of its own
        int requests = host.inputSource.requests.size();
        host.app.sendBroadcast(new Intent("beacon.bm.sms").putExtra("msg_type", "pin_msg"));
        TestSupport.advance(10);
        // advance(10) lets the broadcast be delivered before the request counts are compared.
        assertEquals(requests, host.inputSource.requests.size());

        host.app.sendBroadcast(new Intent("beacon.bm.sms").putExtra("msg_type", "scroll_msg").putExtra("cryptoguard_msg_scroll_text", "Pay your bill"));
        // A scroll_msg shows the big CAS panel with its scroll text; the close button hides it
        // again at once, without running the looper.
        waitFor(() -> activity.binding.bigCasMsg.getVisibility() == View.VISIBLE);
        assertEquals("Pay your bill", activity.binding.bigCasTextView.getText().toString());
        activity.binding.closeMsgBtn.performClick();
        assertEquals(View.GONE, activity.binding.bigCasMsg.getVisibility());
        // a message without a type shows nothing
        host.app.sendBroadcast(new Intent("beacon.bm.sms").putExtra("cryptoguard_msg_osd_text", "No type"));
        TestSupport.advance(10);
        assertEquals(View.GONE, activity.binding.bigCasMsg.getVisibility());
    }
}
