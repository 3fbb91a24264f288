/*
 * Filters ExoPlayer's decoder choice. It asks MediaCodecUtil for decoders that match the mime type
 * and the secure and tunneling needs. Then it drops any decoder whose name contains one of the
 * listed names, ignoring case. The other decoders keep their order.
 */
package com.dalrotra.mtssistb.utils;

import android.util.Log;

import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public class BlackListMediaCodecSelector implements MediaCodecSelector {

    /**
     * Entries are matched as substrings, so any decoder name containing an entry, with any prefix
     * or suffix, is excluded too.
     */
    static final String[] BLACKLISTEDCODECS = new String[]{
            "OMX.MS.AVC.Decoder.secure",
            "OMX.amlogic.avc.decoder.awesome.hdcp.secure"};
    private static final String TAG = BlackListMediaCodecSelector.class.getSimpleName();

    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
        List<MediaCodecInfo> filteredInfos = new ArrayList<>();

        for (MediaCodecInfo codecInfo : decoderInfos) {
            Log.d(TAG, "Checking codec: " + codecInfo);
            boolean isBlacklisted = false;

            for (String blacklistedCodec : BLACKLISTEDCODECS) {
                // A null entry never matches, so it passes into the result after being logged.
                if (codecInfo != null && codecInfo.name.toLowerCase().contains(blacklistedCodec.toLowerCase())) {
                    Log.d(TAG, "Blacklisting codec: " + blacklistedCodec);
                    isBlacklisted = true;
                    break;
                }
            }

            if (!isBlacklisted) {
                filteredInfos.add(codecInfo);
            }
        }

        // The result can be empty if every decoder is listed, and then no decoder is offered for
        // this type.
        return filteredInfos;
    }
}
