/*
 * Checks three rules apart from a running player: how MyMediaItem reads its JSON, which decoders
 * BlackListMediaCodecSelector drops from those Robolectric reports, and how DrmUtil turns a
 * licence's remaining times into a duration. The decoder test adds codecs to ShadowMediaCodecList,
 * and ExoPlayer caches the decoders it finds, so tearDown clears that cache after each test.
 */
package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.dalrotra.mtssistb.utils.BlackListMediaCodecSelector;
import com.dalrotra.mtssistb.utils.DrmUtil;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @After
    public void tearDown() {
        // ExoPlayer keeps the decoders it found for later players; the ones added here are gone
        MediaCodecUtil.clearDecoderInfoCache();
    }

    @Test
    public void mediaItemNeedsItsFiveKeysInOrderAndTakesTwoOptionalOnes() {
        // All seven keys are present, and the URL and custData fields come back exactly as given.
        MyMediaItem full = new MyMediaItem("{\"mediaId\":\"m\",\"contentId\":\"c\",\"srcType\":\"ott\",\"drmType\":\"widevine\","
                + "\"playUrl\":\"https://x/a.mpd\",\"licenseUrl\":\"https://lic\",\"custData\":\"cd\"}");
        assertEquals("https://x/a.mpd", full.getPlayUrl());
        assertEquals("https://lic", full.getLicenseUrl());
        assertEquals("cd", full.getCustData());
        // drmType is missing: srcType, read before it, is kept, but playUrl and custData, although
        // the JSON carries them, come back null, so nothing after the first absent required key is
        // read.
        MyMediaItem noDrmType = new MyMediaItem("{\"mediaId\":\"m\",\"contentId\":\"c\",\"srcType\":\"ott\",\"playUrl\":\"u\",\"custData\":\"cd\"}");
        assertEquals("ott", noDrmType.getSrcType());
        assertNull(noDrmType.getPlayUrl());
        assertNull(noDrmType.getCustData());
    }

    /**
     * Registers one decoder with Robolectric's codec list, offering AVC at 1920x1080 in the
     * flexible YUV420 colour format, so ExoPlayer can list it for the AVC MIME type.
     */
    private static void addDecoder(String name) {
        MediaCodecInfo.CodecCapabilities avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(avc).build());
    }

    @Test
    public void blackListDropsDecodersContainingAListedNameInAnyCase() throws Exception {
        // The first and third names are expected to be dropped, the first with its listed part in
        // mixed case; only the second survives.
        addDecoder("omx.ms.avc.decoder.SECURE.v2");
        addDecoder("OMX.google.h264.decoder");
        addDecoder("OMX.amlogic.avc.decoder.awesome.hdcp.secure.x");
        List<String> names = new ArrayList<>();
        for (com.google.android.exoplayer2.mediacodec.MediaCodecInfo info
                : new BlackListMediaCodecSelector().getDecoderInfos(MediaFormat.MIMETYPE_VIDEO_AVC, false, false)) {
            names.add(info.name);
        }
        assertEquals(List.of("OMX.google.h264.decoder"), names);
    }

    private static long licDuration(long licenceSec, long playbackSec) {
        DrmUtil drmUtil = new DrmUtil();
        // The helper reports the given licence and playback seconds; the key set passed below only
        // has to be non-null.
        drmUtil.setmOfflineLicenseHelper(TestSupport.licenceHelper(licenceSec, playbackSec));
        return drmUtil.getLicDuration(new byte[]{9});
    }

    @Test
    public void licenceDurationKeepsAnHourInHand() {
        // A null key set gives 0 without any helper.
        assertEquals(0, new DrmUtil().getLicDuration(null));
        // min(7200, 86400) − 3600 = 3600; below, 1800 − 3600 is negative and comes back as 0, and
        // min(MAX, 5000) − 3600 = 1400.
        assertEquals(3600, licDuration(7200, 86400));
        assertEquals(0, licDuration(1800, 86400));
        // an unlimited licence falls back to a shorter positive playback time
        assertEquals(1400, licDuration(Long.MAX_VALUE, 5000));
    }
}
