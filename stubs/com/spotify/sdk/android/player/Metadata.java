// Stand-in for Spotify's player (a streaming device, not rebuilt here): what is playing.
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String uri;
        public final long durationMs;
        public final String name = null;
        public final String artistName = null;

        Track(String uri, long durationMs) {
            this.uri = uri;
            this.durationMs = durationMs;
        }
    }
}
