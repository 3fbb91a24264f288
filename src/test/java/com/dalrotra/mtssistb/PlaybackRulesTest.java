package com.dalrotra.mtssistb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.dalrotra.mtssistb.utils.BlackListMediaCodecSelector;
import com.dalrotra.mtssistb.utils.DrmUtil;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.LocalMediaDrmCallback;
import com.google.android.exoplayer2.drm.OfflineLicenseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @Test
    public void mediaItemNeedsItsFiveKeysInOrderAndTakesTwoOptionalOnes() {
        MyMediaItem full = new MyMediaItem("{\"mediaId\":\"m\",\"contentId\":\"c\",\"srcType\":\"ott\",\"drmType\":\"widevine\","
                + "\"playUrl\":\"https://x/a.mpd\",\"licenseUrl\":\"https://lic\",\"custData\":\"cd\"}");
        assertEquals("https://x/a.mpd", full.getPlayUrl());
        assertEquals("https://lic", full.getLicenseUrl());
        assertEquals("cd", full.getCustData());
        MyMediaItem noDrmType = new MyMediaItem("{\"mediaId\":\"m\",\"contentId\":\"c\",\"srcType\":\"ott\",\"playUrl\":\"u\",\"custData\":\"cd\"}");
        assertEquals("ott", noDrmType.getSrcType());
        assertNull(noDrmType.getPlayUrl());
        assertNull(noDrmType.getCustData());
    }

    private static void addDecoder(String name) {
        MediaCodecInfo.CodecCapabilities avc = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(avc).build());
    }

    @Test
    public void blackListDropsDecodersContainingAListedNameInAnyCase() throws Exception {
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

    /** A licence helper over a media DRM that reports the given remaining licence and playback seconds. */
    private static OfflineLicenseHelper helper(long licenceSec, long playbackSec) {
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
        DefaultDrmSessionManager manager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, new ExoMediaDrm.AppManagedProvider(drm))
                .build(new LocalMediaDrmCallback(new byte[0]));
        return new OfflineLicenseHelper(manager, new DrmSessionEventListener.EventDispatcher());
    }

    private static long licDuration(long licenceSec, long playbackSec) {
        DrmUtil drmUtil = new DrmUtil();
        drmUtil.setmOfflineLicenseHelper(helper(licenceSec, playbackSec));
        return drmUtil.getLicDuration(new byte[]{9});
    }

    @Test
    public void licenceDurationKeepsAnHourInHand() {
        assertEquals(0, new DrmUtil().getLicDuration(null));
        assertEquals(3600, licDuration(7200, 86400));
        assertEquals(0, licDuration(1800, 86400));
        // an unlimited licence falls back to a shorter positive playback time
        assertEquals(1400, licDuration(Long.MAX_VALUE, 5000));
    }
}
