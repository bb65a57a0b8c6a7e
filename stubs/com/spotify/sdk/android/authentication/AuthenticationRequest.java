// Stand-in for Spotify's sign-in library (a sign-in service, not rebuilt here): the login request.
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    final String clientId;
    final AuthenticationResponse.Type type;
    final String redirectUri;
    final String[] scopes;

    private AuthenticationRequest(Builder builder) {
        clientId = builder.clientId;
        type = builder.type;
        redirectUri = builder.redirectUri;
        scopes = builder.scopes;
    }

    public static class Builder {
        private final String clientId;
        private final AuthenticationResponse.Type type;
        private final String redirectUri;
        private String[] scopes;

        public Builder(String clientId, AuthenticationResponse.Type type, String redirectUri) {
            this.clientId = clientId;
            this.type = type;
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            this.scopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
