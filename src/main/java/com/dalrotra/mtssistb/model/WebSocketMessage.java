/*
 * Immutable notification value: the private constructor leaves Builder as the only way to make
 * one, and build passes whatever naslov and poruka were set, null for a field never set.
 */
package com.dalrotra.mtssistb.model;

/**
 * A notification pushed by the management server: title (naslov) and text (poruka).
 */
public class WebSocketMessage {
    private final String naslov;
    private final String poruka;

    private WebSocketMessage(String naslov, String poruka) {
        this.naslov = naslov;
        this.poruka = poruka;
    }

    public String getNaslov() {
        return naslov;
    }

    public String getPoruka() {
        return poruka;
    }

    /**
     * A builder can be reused; each build takes its current values, so later setter calls leave
     * messages already built unchanged.
     */
    public static class Builder {
        private String naslov;
        private String poruka;

        public static Builder builder() {
            return new Builder();
        }

        public Builder naslov(String naslov) {
            this.naslov = naslov;
            return this;
        }

        public Builder poruka(String poruka) {
            this.poruka = poruka;
            return this;
        }

        public WebSocketMessage build() {
            return new WebSocketMessage(naslov, poruka);
        }
    }
}
