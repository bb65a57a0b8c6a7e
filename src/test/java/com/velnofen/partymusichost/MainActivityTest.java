/*
 * Helpers and tests for starting a party the way a user does. A Robolectric-built MainActivity
 * gets a party name typed in and its start button clicked, and the service intent it starts is
 * used to build and start BackgroundWV. BackgroundWVTest reuses pressStart, startParty,
 * finishLogin and resetParty, so any change to them affects both classes. finishLogin needs a
 * login already opened from MainActivity.instance, because it answers the next activity started
 * for a result there.
 */
package com.velnofen.partymusichost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The start screen with a party name typed in and its start button pressed
    static MainActivity pressStart(String party) {
        // setup takes the activity through its start-up lifecycle, so onCreate has set
        // MainActivity.instance before the click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.party_name)).setText(party);
        activity.findViewById(R.id.start).performClick();
        return activity;
    }

    // Hosts a party as the app does: the start button, then the service that it starts
    static BackgroundWV startParty(String party) {
        // Without this permission the start button opens the overlay settings screen and starts no
        // service, as startWithoutOverlayPermissionOpensItsScreen shows.
        ShadowSettings.setCanDrawOverlays(true);
        Intent started = shadowOf(pressStart(party)).getNextStartedService();
        assertEquals(BackgroundWV.class.getName(), started.getComponent().getClassName());
        // Builds the service from the very intent the button started, then runs onCreate and
        // onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(BackgroundWV.class, started).create().startCommand(0, 1).get();
    }

    // Answers the login that the app opened
    static void finishLogin(int resultCode, Intent data) {
        Intent login = shadowOf(MainActivity.instance).getNextStartedActivityForResult().intent;
        // Delivers the result to onActivityResult, which builds mPlayer only for RESULT_OK with an
        // access_token extra.
        shadowOf(MainActivity.instance).receiveResult(login, resultCode, data);
    }

    @After
    public void resetParty() {
        MainActivity.mPlayer = null;
        MainActivity.instance = null;
        MainActivity.backg = false;
        BackgroundWV.nextUp2 = null;
        BackgroundWV.nextUpTitle2 = null;
        BackgroundWV.nextUpTitle3 = null;
    }

    @Test
    public void hostsAParty() {
        BackgroundWV service = startParty("My Party");

        // The service runs in the foreground with its own notification on channel my_channel_02,
        // which it registers under the name Party Music Host.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Thanks for using our app!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("my_channel_02", notification.getChannelId());
        NotificationManager manager = service.getSystemService(NotificationManager.class);
        assertEquals("Party Music Host", manager.getNotificationChannel("my_channel_02").getName());

        // No page loads at once; after 1.5 s of looper time findBG.html loads with the party name
        // in its fragment, the space removed: "My Party" gives "#MyParty".
        assertNull(shadowOf(service.wv).getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("file:///android_asset/www/public/findBG.html#MyParty", shadowOf(service.wv).getLastLoadedUrl());
    }

    @Test
    public void startWithoutOverlayPermissionOpensItsScreen() {
        MainActivity activity = pressStart("My Party");

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The permission screen is opened for this app's own package.
        assertEquals("package:com.velnofen.partymusichost", opened.getDataString());
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void signInGivesAPlayer() {
        BackgroundWV service = startParty("My Party");
        service.authenticate();
        // A cancelled login gives no token, so mPlayer stays null.
        finishLogin(Activity.RESULT_CANCELED, null);
        assertNull(MainActivity.mPlayer);

        service.authenticate();
        finishLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
        MainActivity.mPlayer.playUri(null, "spotify:track:ID1", 0, 0);
        assertEquals("spotify:track:ID1", MainActivity.mPlayer.getMetadata().currentTrack.uri);
        assertTrue(MainActivity.mPlayer.getPlaybackState().isPlaying);
    }
}
