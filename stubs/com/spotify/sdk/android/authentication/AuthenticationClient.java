// Stand-in for Spotify's sign-in library (a sign-in service, not rebuilt here): it starts the login for a result
// with the request in the intent's extras and reads back the access token that the login returns.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {
    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent("com.spotify.sdk.android.authentication.LOGIN")
                .putExtra("client_id", request.clientId)
                .putExtra("redirect_uri", request.redirectUri)
                .putExtra("response_type", request.type.name())
                .putExtra("scopes", request.scopes);
        activity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && token != null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN, token);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
    }
}
