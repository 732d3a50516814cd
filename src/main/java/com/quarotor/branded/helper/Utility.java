/*
 * Helpers shared by the player services: a manifest flag that tells the multi-station build apart,
 * a car-mode check, a time formatter for the player, and the one notification both services post.
 */
package com.quarotor.branded.helper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.MainActivity;

import java.util.Locale;

public class Utility {
    private static final String PLAYER_CHANNEL_ID = "player";

    /**
     * Which app this build is: the multi-station build sets the manifest meta-data
     * com.quarotor.branded.RADIOPUP to true.
     */
    public static boolean isRadiopup() {
        Context context = BrandedApplication.getContext();
        try {
            // getBoolean returns false when the key is absent, so builds without the flag count as
            // not multi-station.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getBoolean("com.quarotor.branded.RADIOPUP");
        } catch (PackageManager.NameNotFoundException exception) {
            return false;
        }
    }

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour up.
     */
    public static String formatTime(double milliseconds) {
        // Rounds to the nearest whole second and clamps negatives to zero: 59600 ms becomes 60 s
        // and prints 1:00, while -500 ms prints 0:00.
        long seconds = Math.max(0, Math.round(milliseconds / 1000));
        if (seconds >= 3600) {
            // For 3955000 ms: 3955 s gives 1 hour, 3955 / 60 % 60 = 5 minutes and 55 seconds,
            // printed as 1:05:55.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Below an hour, minutes are not wrapped, so 3599 s prints 59:59.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The players' notification: one stop or play button, whose broadcast goes to the given
     * receiver, and a tap that opens the app.
     */
    public static Notification buildPlayerNotification(Context context, String title, boolean playing, Class<?> receiver) {
        // Creating a channel that already exists leaves it unchanged, so this can run on every
        // notification update.
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(PLAYER_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Player").build());
        // The button sends the opposite of the current state: stop while playing, otherwise play.
        // setClass delivers the broadcast only to the given receiver.
        Intent buttonIntent = new Intent(playing ? "com.cnyapps.wour.BROADCAST_PLAYER_STOP" : "com.cnyapps.wour.BROADCAST_PLAYER_PLAY")
                .setClass(context, receiver);
        // The stop and play intents differ by action, so each keeps its own pending intent;
        // FLAG_UPDATE_CURRENT refreshes a matching one when rebuilt.
        PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, 0, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(context, PLAYER_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentIntent(openPendingIntent)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "Stop" : "Play", buttonPendingIntent)
                .setOngoing(playing)
                .build();
    }
}
