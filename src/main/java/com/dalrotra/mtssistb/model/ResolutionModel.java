package com.dalrotra.mtssistb.model;

/**
 * A video size and the bitrate the stream has at that size; the bitrate caps track selection.
 */
public class ResolutionModel {
    private final int width;
    private final int height;
    private final int bitrate;

    public ResolutionModel(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }
}
