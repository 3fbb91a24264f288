/*
 * Drives playback end to end through the JavaScript interface the web app calls, with Host serving
 * a short MP3 and two DASH manifests, one of them carrying a CENC ContentProtection for KID. Each
 * test plays an item built by item(), then waits on the app with waitFor or moves its clock with
 * advance, and checks ExoPlayer, the player and TV views, stored preferences, or the TV input
 * stub's tuned URIs and commands. setUp starts an approved activity so js is bound before any test
 * runs, and tearDown releases the player before the host shuts down. DVB items go to the TV input
 * rather than ExoPlayer, and key events are fed straight to the activity.
 */
package com.dalrotra.mtssistb;

import static com.dalrotra.mtssistb.TestSupport.advance;
import static com.dalrotra.mtssistb.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import stubs.Host;
import stubs.PowerService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The default_KID written into the DRM manifest; offline keys and the drmContentID value are
     * looked up under it.
     */
    private static final String KID = "10000000-1000-1000-1000-100000000001";
    private Host host;
    private MainActivity activity;
    private WebAppInterface js;

    @Before
    public void setUp() throws Exception {
        host = new Host().install();
        // The provider serves each of these files under /data/ followed by its name, as the URLs
        // below show.
        host.provider.files.put("clip.mp3", mp3());
        host.provider.files.put("clear.mpd", mpd(""));
        host.provider.files.put("drm.mpd", mpd("<ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\" cenc:default_KID=\"" + KID + "\"/>"));
        activity = TestSupport.startApproved(host);
        js = TestSupport.js(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The player is released first so playback stops while the host's servers are still up.
        activity.releasePlayer();
        host.shutdown();
    }

    /**
     * Ten seconds of constant-bitrate MP3 frames (128 kbps, 44.1 kHz) with empty payloads. No
     * decoder takes them under Robolectric, so the position moves only with the app's clock.
     */
    private static byte[] mp3() {
        // 384 frames of 417 bytes each; every frame starts with the same four-byte header and the
        // rest stays zero.
        byte[] frames = new byte[384 * 417];
        // Stepping by the frame size lands i on each frame start, and i + 3 stays in bounds
        // because the length is a whole multiple of 417.
        for (int i = 0; i < frames.length; i += 417) {
            frames[i] = (byte) 0xFF;
            frames[i + 1] = (byte) 0xFB;
            frames[i + 2] = (byte) 0x90;
            frames[i + 3] = (byte) 0x64;
        }
        return frames;
    }

    private static byte[] mpd(String protection) {
        // A static 10 s presentation in 2 s segments with two AVC representations, sd at 500,000
        // and hd at 1,500,000 bandwidth; protection goes at the top of the AdaptationSet and is
        // empty for clear content.
        return ("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                + " type=\"static\" mediaPresentationDuration=\"PT10S\" minBufferTime=\"PT2S\"><Period>"
                + "<AdaptationSet mimeType=\"video/mp4\" codecs=\"avc1.42c01e\">" + protection
                + "<SegmentTemplate timescale=\"1000\" duration=\"2000\" initialization=\"init-$RepresentationID$.mp4\""
                + " media=\"seg-$RepresentationID$-$Number$.m4s\" startNumber=\"1\"/>"
                + "<Representation id=\"sd\" width=\"640\" height=\"360\" bandwidth=\"500000\"/>"
                + "<Representation id=\"hd\" width=\"1280\" height=\"720\" bandwidth=\"1500000\"/>"
                + "</AdaptationSet></Period></MPD>").getBytes();
    }

    private static String item(String srcType, String playUrl, String contentId) throws Exception {
        // drmType is always set, so parsing reaches playUrl, as PlaybackRulesTest shows;
        // licenseUrl and custData are left out.
        return new JSONObject().put("mediaId", "m1").put("contentId", contentId).put("srcType", srcType)
                .put("drmType", "widevine").put("playUrl", playUrl).toString();
    }

    private MediaItem.LocalConfiguration playing() {
        // The local configuration holds the URI and DRM settings ExoPlayer was actually given,
        // which can differ from the playUrl sent.
        return activity.myPlayer.getCurrentMediaItem().localConfiguration;
    }

    /** What the web app should read for the player's state. */
    private static String statusOf(Player player) {
        // STATE_IDLE falls to the default and maps to an empty string; READY splits into PLAYING
        // or PAUSED on playWhenReady.
        switch (player.getPlaybackState()) {
            case Player.STATE_BUFFERING:
                return "BUFFERING";
            case Player.STATE_READY:
                return player.getPlayWhenReady() ? "PLAYING" : "PAUSED";
            case Player.STATE_ENDED:
                return "ENDED";
            default:
                return "";
        }
    }

    @Test
    public void ottWithoutDrmPlaysAndFollowsSeeksPauseAndStop() throws Exception {
        js.play(item("ott", host.provider.url("/data/clip.mp3"), "c1"), 0);
        // Waits until the 10 s clip's duration is known and the interface's state string agrees
        // with the mapping in statusOf.
        waitFor(() -> js.getPlayerDuration() == 10 && js.getPlayerState().equals(statusOf(activity.myPlayer)));
        assertEquals(View.VISIBLE, activity.myPlayerView.getVisibility());
        assertEquals(View.GONE, activity.myTvView.getVisibility());
        assertEquals(activity.myPlayer.isPlaying(), js.isPlayerPlaying());

        js.pausePlayer();
        advance(10);
        assertEquals("PAUSED", js.getPlayerState());
        assertFalse(activity.myPlayer.getPlayWhenReady());
        // From 0, seekFwd by 6 gives 6, and seekRew by 4 then gives 2.
        js.seekFwd("6");
        waitFor(() -> js.getPlayerPosition() == 6);
        js.seekRew("4");
        waitFor(() -> js.getPlayerPosition() == 2);
        // seeks past either end are ignored
        js.seekFwd("9");
        js.seekRew("3");
        advance(10);
        // 2 + 9 = 11 is past the 10 s end and 2 − 3 = −1 is before the start, so both were refused
        // and the position is still 2 s.
        assertEquals(2, activity.myPlayer.getCurrentPosition() / 1000);

        // seekPlayer goes to an absolute second and also sets playWhenReady, as asserted next.
        js.seekPlayer("7");
        waitFor(() -> js.getPlayerPosition() == 7);
        assertTrue(activity.myPlayer.getPlayWhenReady());
        js.pausePlayer();
        // A pause followed by resume leaves playWhenReady true.
        js.resumePlayer();
        advance(10);
        assertTrue(activity.myPlayer.getPlayWhenReady());
        // Stopping releases the player, so myPlayer becomes null and the state reads STOPPED, a
        // value statusOf never produces.
        js.stopPlayer();
        advance(10);
        assertNull(activity.myPlayer);
        assertEquals("STOPPED", js.getPlayerState());
    }

    @Test
    public void widevineManifestUsesStoredKeysUntilTheyExpire() throws Exception {
        // Both timeouts in milliseconds are meant to reach the DRM HTTP data source factory, read
        // back below through field().
        js.setValueByName("PlayerConnectTimeout", "1234");
        js.setValueByName("PlayerReadTimeout", "4321");
        js.play(item("ott", host.provider.url("/data/drm.mpd"), "c1"), 0);
        waitFor(() -> activity.myPlayer != null);
        // drmContentID is taken from the manifest's default_KID.
        assertEquals(KID, js.getValueByName("drmContentID"));
        // no Widevine here: the licence download ends without keys and the content plays clear
        assertNull(playing().drmConfiguration);
        assertEquals(host.provider.url("/data/drm.mpd"), playing().uri.toString());
        // the licence address is the init's widevineUrl with the user and token appended
        assertTrue(activity.widevineUrl.startsWith(host.provider.url("/drm/widevine?pX=")));
        // The licence URL built by DrmUtil extends widevineUrl with the user_id parameter first.
        assertTrue(activity.drmUtil.getLicenseUrl().startsWith(activity.widevineUrl + "&user_id="));
        // The factory's timeouts are private fields, so they are read by reflection.
        DefaultHttpDataSource.Factory factory = (DefaultHttpDataSource.Factory) activity.drmUtil.myHttpDataSourceFactory;
        assertEquals(1234, field(factory, "connectTimeoutMs"));
        assertEquals(4321, field(factory, "readTimeoutMs"));

        byte[] keys = {1, 2, 3};
        // Keys valid for another 3,600,000 ms, stored where DrmUtil reads them.
        storeKeys(keys, System.currentTimeMillis() + 3_600_000);
        js.play(item("ott", host.provider.url("/data/drm.mpd"), "c1"), 0);
        // This time the stored key set is handed to the media item's DRM configuration.
        waitFor(() -> activity.myPlayer != null && playing().drmConfiguration != null);
        assertArrayEquals(keys, playing().drmConfiguration.getKeySetId());
        // setResolution plays the same item, keys and all
        waitFor(() -> !activity.myPlayer.getCurrentTracks().isEmpty());
        js.setResolution("1280", "720", 0);
        advance(10);
        // 1280x720 matches the hd representation, whose bandwidth of 1,500,000 becomes the bitrate
        // cap.
        assertEquals(1500000, activity.myPlayer.getTrackSelectionParameters().maxVideoBitrate);
        assertArrayEquals(keys, playing().drmConfiguration.getKeySetId());

        // An expiry 1 ms in the past makes the stored keys unusable.
        storeKeys(keys, System.currentTimeMillis() - 1);
        // Releasing first makes the wait below see a new player, not the one already playing with
        // keys.
        activity.releasePlayer();
        js.play(item("ott", host.provider.url("/data/drm.mpd"), "c1"), 0);
        waitFor(() -> activity.myPlayer != null);
        // The expired keys are ignored, so the item again plays without a DRM configuration.
        assertNull(playing().drmConfiguration);
    }

    /** An offline licence's key set for the manifest's KID, as DrmUtil stores it. */
    private void storeKeys(byte[] keys, long expiry) {
        // commit writes synchronously, so the keys are in place before the next play call; the key
        // set is stored as Base64 text and the expiry as epoch milliseconds.
        activity.getSharedPreferences("DALROTRA_PREF", Context.MODE_PRIVATE).edit()
                .putString("OFFLINE_KEY_ID" + KID, Base64.encodeToString(keys, Base64.DEFAULT))
                .putLong("OFFLINE_KEY_IDtime" + KID, expiry).commit();
    }

    @Test
    public void protectedItemReadyToPlaySchedulesItsLicenceRenewal() throws Exception {
        storeKeys(new byte[]{1, 2, 3}, System.currentTimeMillis() + 3_600_000);
        // Robolectric has no Widevine: a DRM that reports two hours left on the licence
        activity.drmUtil.setmOfflineLicenseHelper(TestSupport.licenceHelper(7200, 7200));
        js.play(item("ott", host.provider.url("/data/drm.mpd"), "c1"), 0);
        waitFor(() -> js.getPlayerState().equals("PLAYING") && playing().drmConfiguration != null);
        // Once the protected item plays, renewLicAction is waiting on licHandler.
        assertTrue(activity.drmUtil.licHandler.hasCallbacks(activity.drmUtil.renewLicAction));
        // a clear item has no licence to renew
        js.play(item("ott", host.provider.url("/data/clip.mp3"), "c1"), 0);
        waitFor(() -> js.getPlayerState().equals("PLAYING") && playing().uri.toString().endsWith("clip.mp3"));
        // Switching to the clear clip removes the pending renewal.
        assertFalse(activity.drmUtil.licHandler.hasCallbacks(activity.drmUtil.renewLicAction));
    }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the field must be declared there; setAccessible opens private fields.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    @Test
    public void playerAreaResolutionViewAndFlags() throws Exception {
        // an HLS address is played as the DASH manifest beside it
        js.play(item("ott", host.provider.url("/data/clear.m3u8"), "c1"), 0);
        // Tracks are known here, so the two representations are available to choose between.
        waitFor(() -> activity.myPlayer != null && !activity.myPlayer.getCurrentTracks().isEmpty());
        // The third argument is a start position in seconds: 5 puts playback at 5000 ms or later.
        js.setResolution("1280", "720", 5);
        advance(10);
        assertEquals(1500000, activity.myPlayer.getTrackSelectionParameters().maxVideoBitrate);
        assertTrue(activity.myPlayer.getCurrentPosition() >= 5000);
        assertEquals(host.provider.url("/data/clear.mpd"), playing().uri.toString());

        // The arguments after the first are left, top, width and height, so 100, 50, 640 and 360
        // become pRel's margins and size.
        js.setPlayerArea("0", "100", "50", "640", "360");
        advance(10);
        FrameLayout.LayoutParams area = (FrameLayout.LayoutParams) activity.binding.pRel.getLayoutParams();
        assertEquals(640, area.width);
        assertEquals(360, area.height);
        assertEquals(100, area.leftMargin);
        assertEquals(50, area.topMargin);
        // A first argument of 1 makes the area fill its parent, whatever the zeros after it say.
        js.setPlayerArea("1", "0", "0", "0", "0");
        advance(10);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, activity.binding.pRel.getLayoutParams().width);

        // 1 shows the TV view and hides the player view.
        js.setPlayerView("1");
        advance(10);
        assertEquals(View.VISIBLE, activity.myTvView.getVisibility());
        assertEquals(View.GONE, activity.myPlayerView.getVisibility());

        // Both flags are checked on the player made by the next play.
        js.enableSFCC(1);
        js.enablePlayerStat(1);
        js.play(item("ott", host.provider.url("/data/clear.mpd"), "c1"), 0);
        waitFor(() -> activity.myPlayer != null);
        assertTrue(activity.useDbStat);
        // keepContentOnPlayerReset lets the PlayerView keep its last frame while the player is
        // reset.
        assertEquals(true, field(activity.myPlayerView, "keepContentOnPlayerReset"));
    }

    @Test
    public void dvbChannelsTuneByNetworkIdsAndDisplayNumber() throws Exception {
        // The ids 8, 9 and 300 match the onid, tsid and svid of the dvbUri below; the two channels
        // differ only in 300 and 301.
        Uri five = host.addChannel("5", "Five", 8, 9, 300, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        Uri six = host.addChannel("6", "Six", 8, 9, 301, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        js.play(item("dvbUri", "freq:330|sr:6875|onid:8|tsid:9|svid:300", "0"), 0);
        waitFor(() -> js.getPlayerState().equals("PLAYING"));
        // tuned keeps every URI tuned, so the last entry is the current channel.
        assertEquals(five, host.tvInput.tuned.get(host.tvInput.tuned.size() - 1));
        // The tuned channel's URI is stored under lastDvbcUri.
        assertEquals(five.toString(), js.getValueByName("lastDvbcUri"));
        assertEquals(View.VISIBLE, activity.myTvView.getVisibility());
        assertEquals(View.GONE, activity.myPlayerView.getVisibility());
        assertTrue(js.isPlayerPlaying());
        // no ExoPlayer: nothing to change
        js.setResolution("1280", "720", 0);
        advance(10);

        // dvbDisplayNum ignores the empty playUrl and tunes by contentId as the display number, so
        // 6 selects Six.
        js.play(item("dvbDisplayNum", "", "6"), 0);
        waitFor(() -> six.equals(host.tvInput.tuned.get(host.tvInput.tuned.size() - 1)));
        assertEquals(six.toString(), js.getValueByName("lastDvbcUri"));
        assertEquals("", js.getByInStr("onid:8|tsid:9|svid:300"));
    }

    private void key(int code) {
        // A full press, down then up, both through dispatchKeyEvent as the activity would receive
        // them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    @Test
    public void teletextKeyStartsTeletextAndRoutesKeysUntilPressedAgain() throws Exception {
        host.addChannel("5", "Five", 8, 9, 300, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "");
        host.addChannel("7", "Seven", 8, 9, 302, TvContract.Channels.SERVICE_TYPE_AUDIO_VIDEO, "teletext=1");
        js.play(item("dvbDisplayNum", "", "5"), 0);
        waitFor(() -> js.getPlayerState().equals("PLAYING"));
        // Clearing leaves only the commands caused by the keys below.
        host.tvInput.commands.clear();
        key(KeyEvent.KEYCODE_TV_TELETEXT);
        // Five has no teletext flag, so the key sends nothing.
        assertTrue(host.tvInput.commands.isEmpty());

        js.play(item("dvbDisplayNum", "", "7"), 0);
        // Two tunes in all, Five then Seven.
        waitFor(() -> host.tvInput.tuned.size() == 2);
        advance(10);
        host.tvInput.commands.clear();
        // Seven carries teletext=1: the key selects the teletext track, the digit, up and red keys
        // each send one TTX_SETPAGE, a second teletext key turns captions off and clears the
        // track, and the last digit sends nothing.
        key(KeyEvent.KEYCODE_TV_TELETEXT);
        key(KeyEvent.KEYCODE_1);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_PROG_RED);
        key(KeyEvent.KEYCODE_TV_TELETEXT);
        key(KeyEvent.KEYCODE_1);
        assertEquals(List.of("selectTrack id=0&type=6&teletext=1", "TTX_SETPAGE 5", "TTX_SETPAGE 15", "TTX_SETPAGE 0",
                "setCaptionEnabled false", "selectTrack null"), host.tvInput.commands);
    }

    @Test
    public void powerSaveSendsBoxToStandByAfterTheTimeoutWithoutKeys() throws Exception {
        // The PowerService stub records each request to sleep in sleeps.
        PowerService power = new PowerService().install((PowerManager) activity.getSystemService(Context.POWER_SERVICE));
        js.setValueByName("powerSaveTime", "1");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        advance(3000 * 1000);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        advance(3000 * 1000);
        // Neither 3000*1000 stretch reached the timeout, as the key between them started it over.
        assertTrue(power.sleeps.isEmpty());
        advance(602 * 1000 + 2000);
        // 3000*1000 + 604*1000 = 3,604,000 since the last key passes the timeout and gives exactly
        // one sleep.
        assertEquals(1, power.sleeps.size());
    }
}
