package com.velnofen.partymusichost;

import static com.velnofen.partymusichost.MainActivityTest.finishLogin;
import static com.velnofen.partymusichost.MainActivityTest.startParty;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebViewClient;

import com.spotify.sdk.android.player.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BackgroundWVTest {
    private BackgroundWV service;
    private ShadowWebView page;
    private WebViewClient client;

    @Before
    public void hostParty() {
        service = startParty("My Party");
        page = shadowOf(service.wv);
        client = page.getWebViewClient();
    }

    @After
    public void resetParty() {
        // Reuses MainActivityTest's cleanup so the static player, activity and next-up fields
        // don't leak into the next test.
        new MainActivityTest().resetParty();
    }

    private void signIn() {
        service.authenticate();
        // Answers the login that authenticate opened with a token, so MainActivity builds mPlayer.
        finishLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
    }

    private boolean send(String command) {
        // True means the service took the URL as a command, which also keeps the WebView from
        // loading it.
        return client.shouldOverrideUrlLoading(service.wv, command);
    }

    // What the service asked of the page since the last call
    private String askedOfPage() {
        String script = page.getLastEvaluatedJavascript();
        // Evaluating an empty script overwrites the shadow's record, so the next call sees only
        // scripts evaluated after this one, or an empty string if there were none.
        service.wv.evaluateJavascript("", null);
        return script;
    }

    private static String playing() {
        // Needs a player with a current track; with no track the dereference throws.
        return MainActivity.mPlayer.getMetadata().currentTrack.uri;
    }

    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void songCommandPlaysTheSong() {
        signIn();

        // The id before ':::' becomes spotify:track:ID1; the title after it isn't checked.
        assertTrue(send("partymusic://song/ID1:::Title"));
        assertEquals("spotify:track:ID1", playing());
        assertEquals("newSongPlayed('ID1');", askedOfPage());
        send("partymusic://song/ID2:::Other");
        assertEquals("spotify:track:ID2", playing());
    }

    private static void assertLoginOpened() {
        ShadowActivity.IntentForResult login = shadowOf(MainActivity.instance).peekNextStartedActivityForResult();
        // These are what authenticate puts in the login: request code 1337, a TOKEN response and
        // two scopes.
        assertEquals(1337, login.requestCode);
        assertEquals("TOKEN", login.intent.getStringExtra("response_type"));
        assertArrayEquals(new String[]{"user-read-private", "streaming"}, login.intent.getStringArrayExtra("scopes"));
    }

    @Test
    public void songCommandWithoutPlayerSignsInThenPlays() {
        service.authenticate();
        assertLoginOpened();
        // Takes the first login off the queue so the finishLogin below answers the one that the
        // song command opens while there is no player.
        shadowOf(MainActivity.instance).getNextStartedActivityForResult();
        send("partymusic://song/ID1:::Title");
        finishLogin(Activity.RESULT_CANCELED, null);
        // After the cancelled login there is still no player, and idling past the delayed step
        // shows it ends without playing or throwing.
        idle(2000);

        send("partymusic://song/ID1:::Title");
        assertLoginOpened();
        finishLogin(Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));

        // The track starts only when the looper runs the delayed step after sign-in, and 2000 ms
        // covers that delay.
        idle(2000);
        assertEquals("spotify:track:ID1", playing());
        assertTrue(MainActivity.mPlayer.getPlaybackState().isPlaying);
    }

    @Test
    public void pageCommands() {
        signIn();
        send("partymusic://updateSong/spotify:track:N1");
        send("partymusic://updateTitle2/First");
        send("partymusic://updateTitle3/Second");
        send("partymusic://updateNow/spotify:track:NOW");
        // These land in BackgroundWV's static fields; updateNow's URI is only seen when previous
        // plays it.
        assertEquals("spotify:track:N1", BackgroundWV.nextUp2);
        assertEquals("First", BackgroundWV.nextUpTitle2);
        assertEquals("Second", BackgroundWV.nextUpTitle3);

        send("partymusic://previous/");
        assertEquals("updateNowSong();", askedOfPage());
        assertEquals("spotify:track:NOW", playing());
        send("partymusic://next/");
        assertEquals("updateLSSong();", askedOfPage());
        send("partymusic://pause");
        assertEquals("updateLSSong();", askedOfPage());

        send("partymusic://callback/#x");
        // The text after "callback/" is appended to index.html, here as its fragment.
        assertEquals("file:///android_asset/www/index.html#x", page.getLastLoadedUrl());
        send("partymusic://reload");
        assertEquals(1, page.getReloadInvocations());
        send("partymusic://playnext/");
        // playnext seeks to 10 s before the end: 180000 - 10000 = 170000 ms, unchanged because no
        // looper time has passed.
        assertEquals(Player.TRACK_LENGTH_MS - 10000, MainActivity.mPlayer.getPlaybackState().positionMs);
        assertFalse(send("https://example.org/"));
    }

    // What the page is asked second by second, from 5 s after the start command on, over 30 s
    private List<String> voteCycle() {
        // The first 5 s are skipped and whatever was asked in them is dropped, so only the
        // per-second requests are collected.
        idle(5000);
        askedOfPage();
        List<String> asked = new ArrayList<>();
        for (int second = 0; second < 30; second++) {
            idle(1000);
            String script = askedOfPage();
            // Seconds with no request are skipped, so the list keeps the order of requests but not
            // their timing.
            if (!script.isEmpty()) {
                asked.add(script);
            }
        }
        return asked;
    }

    @Test
    public void voteCycleDrivesThePage() {
        signIn();
        // Starting 28 s before the end (152000 of 180000 ms) puts the track's end 23 s into the 30
        // s window that follows the 5 s skip.
        MainActivity.mPlayer.playUri(null, "spotify:track:ID1", 0, (int) Player.TRACK_LENGTH_MS - 28000);

        List<String> asked = voteCycle();
        assertEquals(List.of("calculateVotes();", "findVotes();", "calculateVotes();", "increment(1);"), asked.subList(0, 4));
        assertEquals(1, page.getReloadInvocations());
    }

    @Test
    public void voteCycleNeedsBackgAndAPlayer() {
        // startParty has set backg, but no login has given a player, so nothing is asked.
        assertEquals(List.of(), voteCycle());

        signIn();
        MainActivity.mPlayer.playUri(null, "spotify:track:ID1", 0, (int) Player.TRACK_LENGTH_MS - 28000);
        // This time there is a player but backg is off, so nothing is asked and no reload happens.
        MainActivity.backg = false;
        assertEquals(List.of(), voteCycle());
        assertEquals(0, page.getReloadInvocations());
    }

    @Test
    public void destroyReleasesThePage() {
        idle(5000);
        // By 5 s the page's window has been added, so the WebView is attached.
        assertTrue(service.wv.isAttachedToWindow());
        service.onDestroy();
        idle(0);
        assertFalse(service.wv.isAttachedToWindow());
        // A next task time of zero means nothing is left queued: onDestroy removed every callback
        // the service had posted.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void playPause() {
        signIn();
        MainActivity.mPlayer.playUri(null, "spotify:track:ID1", 0, 0);
        idle(5000);

        service.playPause();
        assertFalse(MainActivity.mPlayer.getPlaybackState().isPlaying);
        // Each toggle also asks the page to swap the button icon, and the script ends with the
        // class to show.
        assertTrue(askedOfPage().endsWith("addClass('fa-play-circle');"));
        service.playPause();
        assertTrue(MainActivity.mPlayer.getPlaybackState().isPlaying);
        assertTrue(askedOfPage().endsWith("addClass('fa-pause-circle');"));

        service.pause();
        assertFalse(MainActivity.mPlayer.getPlaybackState().isPlaying);
        MainActivity.mPlayer.playUri(null, "spotify:track:ID1", 0, 0);
        service.pause();
        // While nowUp2 was null, playPause resumed ID1; once it is set, playPause from paused
        // plays that URI instead.
        service.nowUp2 = "spotify:track:NOW";
        service.playPause();
        assertEquals("spotify:track:NOW", playing());
        assertTrue(MainActivity.mPlayer.getPlaybackState().isPlaying);
    }

    @Test
    public void showAlertRunsForegroundService() {
        for (int in = 1; in <= 2; in++) {
            service.showAlert(in);
            Intent started = shadowOf(service).getNextStartedService();
            assertEquals(Constants.ACTION.STARTFOREGROUND_ACTION, started.getAction());
            // Each call starts ForegroundService with the start-foreground action and a flag extra
            // named after its argument: Background1 or Background2.
            assertTrue(started.getBooleanExtra("Background" + in, false));

            ForegroundService alert = Robolectric.buildService(ForegroundService.class, started).create().startCommand(0, 1).get();
            Notification notification = shadowOf(alert).getLastForegroundNotification();
            assertEquals("my_channel_01", notification.getChannelId());
        }
    }

    @Test
    public void isScreenLocked() {
        assertFalse(service.isScreenLocked());

        // Restricted input mode alone counts as locked, and below a display that is off counts
        // too, whatever the keyguard says.
        shadowOf(service.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(true);
        assertTrue(service.isScreenLocked());

        shadowOf(service.getSystemService(KeyguardManager.class)).setinRestrictedInputMode(false);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        assertTrue(service.isScreenLocked());
    }
}
