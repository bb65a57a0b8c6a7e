package com.velnofen.partymusichost;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

public class BackgroundWV extends Service {
    /**
     * Written from updateTitle2 messages and kept static so ForegroundService can read it without
     * a reference to this service.
     */
    public static String nextUpTitle2;
    String currentSong = "";
    /**
     * Track URI from the last updateNow message; play(nowUp2) on previous and playPause when the
     * track is at the start both use it.
     */
    String nowUp2;
    WebView wv;
    boolean queued = false;
    /**
     * Set by startBackground; the scheduled page load and loop start check it so they run at most
     * once.
     */
    boolean reg = false;
    boolean wasInForeground = false;
    boolean badSong = false;
    int tick = 0;
    int delay = 800;
    boolean looped = false;
    /**
     * Raw text after "/updateSong/" from the last updateSong message.
     */
    public static String nextUp2;
    public static String nextUpTitle3;
    boolean started = false;

    boolean trigger = true;
    /**
     * Holds the delayed page load, the loop start and the polling loop, so onDestroy can cancel
     * them all with one call.
     */
    final Handler mHandler = new Handler();

    private static final String CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final String REDIRECT_URI = "com.velnofen.partymusichost://callback";
    // Request code for the Spotify login activity
    private static final int REQUEST_CODE = 1337;
    public final static String urlIndex = "file:///android_asset/www/public/indexOld.html";


    @Override
    public void onCreate() {
        super.onCreate();

        // Puts the service in the foreground as soon as it is created.
        if (!started){
            serviceStarter();
        }
        started = true;
    }

    /**
     * Plays at once when the player exists, with index 0 and position 1, and ignores any
     * exception. Otherwise it opens the login activity on MainActivity.instance and retries once
     * after 2 s; if the player is still null then, the URI is dropped.
     */
    public void play(String uri) {
        if (MainActivity.mPlayer != null) {
          try {
              MainActivity.mPlayer.playUri(null, uri, 0, 1);
          } catch (Exception ex) {}
        } else {
            // Set the connection parameters
            AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID,
                    AuthenticationResponse.Type.TOKEN,
                    REDIRECT_URI);

            builder.setScopes(new String[]{"user-read-private", "streaming"});
            AuthenticationRequest request = builder.build();

            AuthenticationClient.openLoginActivity(MainActivity.instance, REQUEST_CODE, request);

            // Created on the calling thread, which is the WebViewClient callback thread when a
            // page message triggers it.
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                public void run() {
                    if (MainActivity.mPlayer != null) {
                        MainActivity.mPlayer.playUri(null, uri, 0, 1);
                    }
                }
            }, 2000);


        }

    }


    /**
     * Skips to the last 10 s by replaying the current track's URI from durationMs - 10000, e.g.
     * 215000 ms gives 205000. The block is limited to API 24+ because Math.toIntExact needs it, so
     * nothing happens on older devices. It needs a non-null player with metadata.
     */
    public void playForward(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MainActivity.mPlayer.playUri(null, MainActivity.mPlayer.getMetadata().currentTrack.uri, 0, Math.toIntExact(MainActivity.mPlayer.getMetadata().currentTrack.durationMs - 10000));
        }
    }


    /**
     * wv exists only after the first onStartCommand, hence the null check.
     */
    public void reload(){
        if (wv != null){
            wv.reload();
        }
    }


    /**
     * Needs MainActivity.mPlayer to be non-null.
     */
    public void pause(){
        MainActivity.mPlayer.pause(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Create the layout param for the floating view
        int LAYOUT_FLAG;
        // From API 26 only TYPE_APPLICATION_OVERLAY may be used for app overlay windows; older
        // releases use the system overlay type.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;

        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        }

        final WindowManager imageWindow = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Not focusable and not touchable, so the overlay never takes input from whatever is on
        // screen.
        final WindowManager.LayoutParams imageParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);

        imageParams.gravity = Gravity.TOP | Gravity.START;
        imageParams.x = 0;
        imageParams.y = 0;
        // The zero size keeps the page invisible while it still loads and runs its scripts.
        imageParams.width = 0;
        imageParams.height = 0;

        // Setup happens only on the first start; later start commands, including sticky restarts
        // of the same instance, reuse the view.
        if (wv == null) {
            wv = new WebView(this);
            WebSettings webSettings = wv.getSettings();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptFileSchemeCookies(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptEnabled(true);


            wv.setWebViewClient(new WebViewClient() {

                // Handles the partymusic:// commands sent by the hidden page
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean handled = true;


                    Log.d("TIME2 URL: ", url);
                    if (url.contains("partymusic://song/")) {
                        try {

                            currentSong = url.split("partymusic://song/")[1];
                            currentSong = currentSong.split(":::")[0];

                            play("spotify:track:" + currentSong);

                        } catch (ActivityNotFoundException e) {
                            currentSong = url.split("partymusic://song/")[1];
                            currentSong = currentSong.split(":::")[0];

                            play("spotify:track:" + currentSong);
                        }
                        // Runs after play returns, even when play only opened the login screen.
                        wv.evaluateJavascript("newSongPlayed('" + currentSong + "');", null);

                    } else if (url.contains("partymusic://next/")) {


                        // next and pause only ask the page to run updateLSSong; the player is not
                        // touched here.
                        wv.evaluateJavascript("updateLSSong();", null);


                    } else if (url.contains("partymusic://first/")) {



                    }

                else if (url.contains("partymusic://pause")) {

                    wv.evaluateJavascript("updateLSSong();", null);

                    } else if (url.contains("partymusic://previous/")) {


                        queued = true;

                        // evaluateJavascript is asynchronous, so the play call below uses the
                        // nowUp2 already stored, not a value the page sends back.
                        wv.evaluateJavascript("updateNowSong();", null);

                        play(nowUp2);

                    }


                    else if (url.contains("partymusic://playnext/")) {
                        playForward();
                    } else if (url.contains("partymusic://reload")) {
                        reload();
                    }


                    else if (url.contains("partymusic://updateSong")) {

                        nextUp2 = url.split("/updateSong/")[1];

                    } else if (url.contains("partymusic://updateTitle2/")) {

                        if (url.split("/updateTitle2/")[1] != nextUpTitle2) {

                            nextUpTitle2 = url.split("/updateTitle2/")[1];

                        }

                    } else if (url.contains("partymusic://partyName")) {

                    } else if (url.contains("partymusic://updateTitle3/")) {


                        if (url.split("/updateTitle3/")[1] != nextUpTitle3) {

                            nextUpTitle3 = url.split("/updateTitle3/")[1];

                        }

                    } else if (url.contains("partymusic://updateNow")) {


                        nowUp2 = url.split("/updateNow/")[1];

                    } else if (url.contains("partymusic://callback")) {
                        try {
                            view.loadUrl("file:///android_asset/www/index.html" + url.split("partymusic://callback/")[1]);
                        } catch (ActivityNotFoundException ex) {
                            Log.d("ERROR :", ex.getMessage());
                        }


                    } else {


                        // Any other URL, including normal page links, loads as usual.
                        handled = false;
                    }
                    return handled;
                }
            });

            // Adding an overlay window needs the draw-over-other-apps permission.
            imageWindow.addView(wv, imageParams);

            // All whitespace is stripped after the party name is appended, e.g. "My Party" becomes
            // "#MyParty".
            final String url = ("file:///android_asset/www/public/findBG.html#" + MainActivity.partyName).replaceAll("\\s", "");


            // wv.post runs the load on the view's thread after the 1.5 s delay.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    wv.post(new Runnable() {
                        public void run() {

                            if (reg == false) {
                                wv.loadUrl(url);
                            }
                        }
                    });
                }
            }, 1500);

            // Starts the polling loop 3.5 s after the page load is scheduled; startBackground sets
            // reg, so the loop cannot start twice.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    wv.post(new Runnable() {
                        public void run() {
                               if (reg == false) {
                                startBackground();
                            }
                        }
                    });
                }
            }, 5000);
        }
        // The system recreates the service after killing it; the WebView is then rebuilt in the
        // new instance.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        // Cancels the pending steps and the self-rescheduling loop before the view is removed,
        // since they all use wv.
        mHandler.removeCallbacksAndMessages(null);
        if (wv != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(wv);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * Creates channel "my_channel_02" with no importance and no sound, builds a notification
     * hidden from the lock screen, and calls startForeground with id 1. The channel is created
     * before startForeground, so on API 26+ the notification has a valid channel when it is
     * posted.
     */
    public void serviceStarter() {
        started = true;
        String CHANNEL_ID = "my_channel_02";
        CharSequence name = getString(R.string.channel_name);
        int importance = NotificationManager.IMPORTANCE_NONE;

        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new Notification.Builder(this)
                    .setContentTitle("Thanks for using our app!")
                    .setContentText("We think you're awesome...")
                    .setSmallIcon(R.drawable.greenysmalls)
                    .setChannelId(CHANNEL_ID)
                    .setVisibility(Notification.VISIBILITY_SECRET);
        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setContentTitle("Thanks for using our app!")
                    .setContentText("We think you're awesome...")
                    .setSmallIcon(R.drawable.greenysmalls)
                    .setVisibility(Notification.VISIBILITY_SECRET);

        }

        Notification notification = notificationBuilder.build();
        Log.d("TEST: ", "OK");
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        startForeground(1, notification);


    }

    /**
     * Pauses when playing. When stopped under 1 s in (integer division, e.g. 999 / 1000 = 0) it
     * starts nowUp2 from the beginning; otherwise it resumes. The page's play/pause icon is
     * switched to match in the pause and resume cases only.
     */
    public void playPause() {
        if (MainActivity.mPlayer != null) {
            if (MainActivity.mPlayer.getPlaybackState().isPlaying) {
                MainActivity.mPlayer.pause(null);
                wv.evaluateJavascript("$('#playpause').removeClass('fa-pause-circle');$('#playpause').addClass('fa-play-circle');", null);
            } else if (!MainActivity.mPlayer.getPlaybackState().isPlaying && (MainActivity.mPlayer.getPlaybackState().positionMs / 1000) == 0) {
                MainActivity.mPlayer.playUri(null, nowUp2, 0, 0);
            } else {

                MainActivity.mPlayer.resume(null);
                wv.evaluateJavascript("$('#playpause').removeClass('fa-play-circle');$('#playpause').addClass('fa-pause-circle');", null);
            }

        }
    }


    /**
     * Reads the player state in whole seconds for the polling loop. trackDuration and posNow
     * return 10 when there is no metadata or current track; songName and artistName require a
     * current track.
     */
    public class cBack {


        final Long trackDuration() {
            Long dur = 10L;

            if (MainActivity.mPlayer.getMetadata() != null && MainActivity.mPlayer.getMetadata().currentTrack != null) {
                // E.g. 215000 ms gives 215.
                dur = (MainActivity.mPlayer.getMetadata().currentTrack.durationMs / 1000);
            }
            return dur;
        }

        final String songName() {
            return MainActivity.mPlayer.getMetadata().currentTrack.name;
        }


        final String artistName() {
            return MainActivity.mPlayer.getMetadata().currentTrack.artistName;
        }


        // Remaining seconds of the current track
        final Long posNow() {
            Long dur = 10L;
            if (MainActivity.mPlayer.getMetadata() != null && MainActivity.mPlayer.getMetadata().currentTrack != null) {

                // Truncated, e.g. (215000 - 200500) / 1000 = 14.
                dur = ((MainActivity.mPlayer.getMetadata().currentTrack.durationMs - MainActivity.mPlayer.getPlaybackState().positionMs) / 1000);
            }
            return dur;
        }


        final float playPos() {
            float dur = 10;
            if (MainActivity.mPlayer != null) {
                // The division is done in longs before widening to float, so 12345 ms gives 12.0.
                dur = (MainActivity.mPlayer.getPlaybackState().positionMs / 1000);
            }
            return dur;
        }

    }

    /**
     * Starts ForegroundService with STARTFOREGROUND_ACTION, flagged Background1 for 1 and
     * Background2 for 2; any other value adds no extra. On API 26+ startForegroundService requires
     * the target to call startForeground, which ForegroundService does for this action.
     */
    public void showAlert(int in) {
        Intent startIntent = new Intent(this, ForegroundService.class);
        if (in == 1) {
            startIntent.putExtra("Background1", true);
        } else if (in == 2) {
            startIntent.putExtra("Background2", true);
        }

        startIntent.setAction(Constants.ACTION.STARTFOREGROUND_ACTION);
        if (startIntent != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                this.startForegroundService(startIntent);
            } else {
                this.startService(startIntent);
            }
        }

    }

    /**
     * Sends the same login request as play's fallback; the result goes back to
     * MainActivity.instance under REQUEST_CODE.
     */
    public void authenticate() {
        // Set the connection parameters
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(CLIENT_ID,
                AuthenticationResponse.Type.TOKEN,
                REDIRECT_URI);

        builder.setScopes(new String[]{"user-read-private", "streaming"});
        AuthenticationRequest request = builder.build();

        AuthenticationClient.openLoginActivity(MainActivity.instance, REQUEST_CODE, request);
    }

    // Checks the remaining track time about once a second and drives the page's vote handling
    public void startBackground() {
        // The first run is 3 s after this call; each run then stores itself in MainActivity.runner
        // and posts itself again 999 ms later, until onDestroy clears mHandler.
        cBack backHelper = new cBack();

        mHandler.postDelayed(new Runnable() {
            public void run() {

            Log.d("backg: ", "1");       wv.post(new Runnable() {
                    public void run() {

                        if (MainActivity.mPlayer != null) {
                        if (MainActivity.mPlayer.getMetadata() != null) {
                        // The checks run only while MainActivity.backg is true.
                        if (MainActivity.backg) {

                                Long currentTime = backHelper.posNow();
                            Log.d("backg: ", currentTime.toString());
                            // posNow truncates, so this matches while 1000 to 1999 ms remain. The
                            // page gets increment(1) and is reloaded 5 s later.
                            if (currentTime == 1L) {

                                wv.evaluateJavascript("increment(1);", null);
                                Handler handler2 = new Handler();
                                handler2.postDelayed(new Runnable() {
                                    public void run() {
                                        wv.reload();
                                    }
                                }, 5000);
                            }

                                // True at 45, 30 and 15 s remaining, and also at 0.
                                if (currentTime % 15 == 0L) {
                                    wv.evaluateJavascript("calculateVotes();", null);
                                }

                                // findVotes at 12 s, then calculateVotes again at 8 s, before the
                                // 1 s step.
                                if (currentTime == 12) {
                                    wv.evaluateJavascript("findVotes();", null);
                                }

                                if (currentTime == 8) {
                                    wv.evaluateJavascript("calculateVotes();", null);
                                }

                            }
                        }
                    }
                    }
                });

                MainActivity.runner = this;
                mHandler.postDelayed(MainActivity.runner, 999);


            }
        }, 3000);
        // Set right away, before the first run, so the 5 s check in onStartCommand never starts a
        // second loop.
        reg = true;
    }

    /**
     * Returns true when the keyguard restricts input or, on API 19+, when any display is off;
     * below API 19 only the keyguard check counts.
     */
    public boolean isScreenLocked(){
        KeyguardManager myKM = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        if( myKM.inKeyguardRestrictedInputMode()) {
            return true;
        }

        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            DisplayManager dm = (DisplayManager) getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() == Display.STATE_OFF) {
                    return true;
                }
            }
            return false;
        } else {

            trigger = true;
            return false;
        }

    }

}
