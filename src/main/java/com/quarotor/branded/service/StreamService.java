/*
 * Starts, stops and shows the live stream on the shared player, kept in the foreground with the
 * app name as notification title.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

/**
 * Plays the station's live stream through the shared player.
 */
public class StreamService extends Service {
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        ExoPlayer player = application.getmPlayer();
        String action = intent == null ? "" : intent.getAction();
        // Play always reloads the saved or default stream URL and claims the player, replacing any
        // podcast that was loaded.
        if (action.equals("com.cnyapps.wour.ACTION_PLAYER_PLAY")) {
            application.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
            player.setMediaItem(MediaItem.fromUri(StationManager.getStreamUrl()));
            player.prepare();
            player.play();
        } else if (action.equals("com.cnyapps.wour.ACTION_PLAYER_STOP") && application.getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            player.stop();
        }
        // The button shows stop only when the stream is both current and playing.
        startForeground(NOTIFICATION_ID, Utility.buildPlayerNotification(this, getString(R.string.app_name),
                application.getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && application.isPlaying(),
                NotificationPlayerBroadcastReceiver.class));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
