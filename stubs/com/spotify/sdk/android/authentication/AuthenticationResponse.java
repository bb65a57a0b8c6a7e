// Stand-in for Spotify's sign-in library (a sign-in service, not rebuilt here): what a login returned.
package com.spotify.sdk.android.authentication;

public class AuthenticationResponse {
    public enum Type { TOKEN, EMPTY }

    private final Type type;
    private final String accessToken;

    AuthenticationResponse(Type type, String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
