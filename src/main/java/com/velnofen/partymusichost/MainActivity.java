/*
 * Starts a party from the start screen and keeps, in static fields, the state it shares with the
 * BackgroundWV service: the typed party name, the backg flag, this activity (used for opening the
 * login) and the player built from the login's token. On Android 6 and later the start button
 * first needs permission to draw over other apps. Without it, the button opens that settings
 * screen and returns, so the user must press start again.
 */
package com.velnofen.partymusichost;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationResponse;
import com.spotify.sdk.android.player.Player;

public class MainActivity extends Activity {
    /**
     * Stays null until a login returns a token; the tests show the vote cycle in BackgroundWV
     * stays idle without it.
     */
    public static Player mPlayer;
    /**
     * Set in onCreate so the service can open the login for a result from this activity.
     */
    public static Activity instance;
    public static String partyName;
    /**
     * Set true only by start; the tests show the vote cycle stays idle while it is false.
     */
    public static boolean backg = false;
    public static Runnable runner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
    }

    // The start button: the hidden page in BackgroundWV hosts the party and drives its votes
    public void start(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            return;
        }
        partyName = ((EditText) findViewById(R.id.party_name)).getText().toString();
        backg = true;
        startService(new Intent(this, BackgroundWV.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, data);
        // Any other outcome, such as a cancelled login, keeps the previous player, which may still
        // be null.
        if (response.getType() == AuthenticationResponse.Type.TOKEN) {
            mPlayer = new Player(response.getAccessToken());
        }
    }
}
