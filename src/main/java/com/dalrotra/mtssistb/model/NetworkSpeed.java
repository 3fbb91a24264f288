package com.dalrotra.mtssistb.model;

/**
 * Link bandwidth in kbps, as the network's capabilities report it.
 */
public class NetworkSpeed {
    private final int upstream;
    private final int downstream;

    public NetworkSpeed(int upstream, int downstream) {
        this.upstream = upstream;
        this.downstream = downstream;
    }

    public int getUpstream() {
        return upstream;
    }

    public int getDownstream() {
        return downstream;
    }
}
