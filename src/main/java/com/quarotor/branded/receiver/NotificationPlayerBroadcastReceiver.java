/*
 * Turns the stop and play broadcasts from the streaming player's notification into commands for
 * StreamService, then records a matching analytics event. Each handled broadcast starts the
 * service with ContextCompat.startForegroundService, passing the stop or play action on its
 * intent. Any other action is ignored and nothing is logged.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        // The stop broadcast is logged as a "pause". Both branches tag the event with the "lock
        // screen" source.
        if (intent.getAction().equals("com.cnyapps.wour.BROADCAST_PLAYER_STOP")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_STOP");
            ContextCompat.startForegroundService(context, serviceIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
        } else if (intent.getAction().equals("com.cnyapps.wour.BROADCAST_PLAYER_PLAY")) {
            Intent serviceIntent = new Intent(context, StreamService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");
            ContextCompat.startForegroundService(context, serviceIntent);

            Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
        }
    }
}
