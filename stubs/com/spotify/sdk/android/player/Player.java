// Stand-in for Spotify's player (a streaming device, not rebuilt here). It keeps the track that it was told to play
// and counts its position with Android's clock while it plays, up to the track's end. Having no catalogue, it gives
// every track one fixed length and no name or artist.
package com.spotify.sdk.android.player;

import android.os.SystemClock;

public class Player {
    public static final long TRACK_LENGTH_MS = 180000;

    public interface OperationCallback {
    }

    private String uri;
    private long positionMs;
    private long startedAt;
    private boolean playing;

    // The access token of the login; the stand-in streams nothing with it
    public Player(String accessToken) {
    }

    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        this.uri = uri;
        this.positionMs = positionMs;
        playing = false;
        resume(callback);
    }

    public void pause(OperationCallback callback) {
        positionMs = position();
        playing = false;
    }

    public void resume(OperationCallback callback) {
        if (!playing) {
            startedAt = SystemClock.uptimeMillis();
            playing = uri != null;
        }
    }

    private long position() {
        return playing ? Math.min(positionMs + SystemClock.uptimeMillis() - startedAt, TRACK_LENGTH_MS) : positionMs;
    }

    public Metadata getMetadata() {
        return new Metadata(uri == null ? null : new Metadata.Track(uri, TRACK_LENGTH_MS));
    }

    public PlaybackState getPlaybackState() {
        long position = position();
        return new PlaybackState(playing && position < TRACK_LENGTH_MS, position);
    }
}
