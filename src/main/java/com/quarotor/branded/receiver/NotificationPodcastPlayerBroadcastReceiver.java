/*
 * Forwards notification stop and play broadcasts to PodcastService and logs each one as two
 * analytics events. It acts only while BrandedApplication reports a selected podcast. With none
 * selected, the broadcast is dropped, no service is started and nothing is tracked. The selected
 * podcast is read again from the application object on every use instead of being held in a local.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            return;
        }
        if (intent == null) {
            return;
        }
        // Stop sends ACTION_PLAYER_STOP and logs two events: a generic "pause" podcast event with
        // a null third argument, and an AUDIO_PAUSE player event tagged "lock screen". The play
        // branch mirrors this with "play" and AUDIO_PLAYBACK.
        if (intent.getAction().equals("com.cnyapps.wour.BROADCAST_PLAYER_STOP")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_STOP");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        } else if (intent.getAction().equals("com.cnyapps.wour.BROADCAST_PLAYER_PLAY")) {
            if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                Intent serviceIntent = new Intent(context, PodcastService.class);
                serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, serviceIntent);

                Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
            }
        }
    }
}
