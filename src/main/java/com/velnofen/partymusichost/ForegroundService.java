/*
 * Runs a service that, on STARTFOREGROUND_ACTION, creates the high-importance channel
 * "my_channel_01" and posts a public notification with fixed title and text under id 1. It then
 * calls startForeground with the same id. BackgroundWV.showAlert starts it, through
 * startForegroundService on API 26+. Any other start, including a sticky restart with a null
 * intent, does nothing and returns START_STICKY.
 */
package com.velnofen.partymusichost;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ForegroundService extends Service {
    private static final String LOG_TAG = "ForegroundService";

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky restart delivers a null intent, which skips the notification.
        if (intent != null && intent.getAction().equals(Constants.ACTION.STARTFOREGROUND_ACTION)) {

            int notifyID = 1;
            String CHANNEL_ID = "my_channel_01";
            CharSequence name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;

            String songStr = "Thanks for using our app!";

            String artistStr = "We think you're awesome...";




            if (intent.getBooleanExtra("Background1", true) && BackgroundWV.nextUpTitle2 != null) {

            } else if (intent.getBooleanExtra("Background2", true) && BackgroundWV.nextUpTitle3 != null) {

            }

            Notification.Builder notificationBuilder;
            // setChannelId exists only from API 26; older releases build without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder = new Notification.Builder(this)
                        .setContentTitle(songStr)
                        .setContentText(artistStr)
                        .setSmallIcon(R.drawable.greenysmalls)
                        .setChannelId(CHANNEL_ID)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);
            } else {
                notificationBuilder = new Notification.Builder(this)
                        .setContentTitle(songStr)
                        .setContentText(artistStr)
                        .setSmallIcon(R.drawable.greenysmalls)
                        .setVisibility(Notification.VISIBILITY_PUBLIC);

            }

            Notification notification = notificationBuilder.build();
            Log.d("TEST: ", "OK");
            NotificationManager mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The channel is created before notify and startForeground, which need it on API 26+.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setSound(null, null);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            // Posts and then promotes the same notification under the same id, so a single entry
            // is shown.
            mNotificationManager.notify(notifyID, notification);

            startForeground(notifyID, notification);


        }
        return START_STICKY;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
