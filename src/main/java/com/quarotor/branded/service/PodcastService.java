/*
 * Runs podcast playback for the player dialog, the notification and the car lists. onCreate
 * attaches a listener and a one-second progress task to the shared player; both act only while
 * podcasts are the current player, so a live stream on the same player sends no podcast
 * broadcasts. Each start command acts on the selected podcast according to its action, then
 * refreshes the foreground notification. Progress is kept as a fraction of the episode in private
 * preferences keyed by URL, so it outlives the service and is restored on the next play. Static
 * helpers let the car browser list playlists and their episodes.
 */
package com.quarotor.branded.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Plays the selected podcast through the shared player, saves how far it got, and tells the
 * player dialog the player's state and progress while podcasts are the current player.
 */
public class PodcastService extends Service {
    private static final int NOTIFICATION_ID = 2;
    /**
     * The step of each forward or backward jump, thirty seconds.
     */
    private static final long JUMP_MILLISECONDS = 30000;
    private static final String PREFERENCES = "podcastProgress";

    /**
     * Runs the progress task on the main thread, where the shared player is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ExoPlayer player;
    // Set while a newly loaded podcast waits for its duration to seek to its saved progress.
    private Double pendingProgress;

    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onEvents(Player eventPlayer, Player.Events events) {
            // Skips all work while the stream owns the player, and for events that change neither
            // the playback state nor the play request.
            if (BrandedApplication.getContext().getCurrentPlayer() != BrandedApplication.PlayerType.PODCASTS
                    || !events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED, Player.EVENT_PLAY_WHEN_READY_CHANGED)) {
                return;
            }
            // The first qualifying event after loading with a known duration applies the saved
            // fraction: 0.5 of a 90000 ms episode seeks to 45000.
            if (pendingProgress != null && player.getDuration() != C.TIME_UNSET) {
                player.seekTo((long) (pendingProgress * player.getDuration()));
                pendingProgress = null;
            }
            sendBroadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_STATE").setPackage(getPackageName())
                    .putExtra("state", player.getPlaybackState()));
            // Rebuilds the notification so its button follows the player between stop and play.
            showNotification(BrandedApplication.getContext().getSelectedPodcast());
        }
    };

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Only a playing podcast with a known positive duration reports progress; other ticks
            // just reschedule.
            if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS
                    && player.isPlaying() && player.getDuration() > 0) {
                double duration = player.getDuration();
                double time = player.getCurrentPosition();
                // Progress is saved on every tick, so at most about a second is lost if the
                // service ends.
                saveCurrentProgress();
                // The dialog receives the fraction plus the raw times: at 45000 of 90000 ms it
                // gets 0.5.
                sendBroadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_PROGRESS").setPackage(getPackageName())
                        .putExtra("progress", time / duration).putExtra("duration", duration).putExtra("time", time));
            }
            // Reposts itself each tick, whether or not anything was sent, until onDestroy removes
            // it.
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Shares the application's player with StreamService instead of building its own.
        player = BrandedApplication.getContext().getmPlayer();
        player.addListener(playerListener);
        handler.post(progressUpdater);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        BrandedApplication application = BrandedApplication.getContext();
        Podcast podcast = application.getSelectedPodcast();
        // A null intent yields an empty action, which matches no branch.
        String action = intent == null ? "" : intent.getAction();
        // Stop and jumps are ignored while the stream is current, so podcast commands cannot
        // disturb live playback; play always takes over the player.
        boolean current = application.getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS;
        if (podcast != null) {
            if (action.equals("com.cnyapps.wour.ACTION_PLAYER_PLAY") || action.equals("com.cnyapps.wour.ACTION_PLAYER_PLAY_REMOTE")) {
                play(podcast);
            } else if (action.equals("com.cnyapps.wour.ACTION_PLAYER_STOP") && current) {
                player.pause();
                saveCurrentProgress();
            } else if (action.equals("com.cnyapps.wour.ACTION_PLAYER_FORWARD") && current) {
                jump(JUMP_MILLISECONDS);
            } else if (action.equals("com.cnyapps.wour.ACTION_PLAYER_BACKWARD") && current) {
                jump(-JUMP_MILLISECONDS);
            }
        }
        // The notification is posted on every command, even before stopping, with a null title
        // when nothing is selected.
        showNotification(podcast);
        if (podcast == null) {
            // With no podcast selected there is nothing to play.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /**
     * Keeps the service in the foreground with the podcast's title and a pause or play button.
     */
    private void showNotification(Podcast podcast) {
        startForeground(NOTIFICATION_ID, Utility.buildPlayerNotification(this, podcast == null ? null : podcast.getTitle(),
                BrandedApplication.getContext().isPodcastPlaying(), NotificationPodcastPlayerBroadcastReceiver.class));
    }

    /**
     * Plays the podcast from its saved progress, loading it first when another item is loaded.
     */
    private void play(Podcast podcast) {
        // Claims the player before loading so the listener's check lets this podcast's events
        // through.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        double progress = getPodcastProgress(podcast.getPodcastURL());
        MediaItem loaded = player.getCurrentMediaItem();
        // Reloads only when a different URL is loaded, which keeps the buffered item of a paused
        // podcast. The URL doubles as the media id, both for this comparison and for saving
        // progress.
        if (loaded == null || !podcast.getPodcastURL().equals(loaded.mediaId)) {
            player.setMediaItem(new MediaItem.Builder().setUri(podcast.getPodcastURL()).setMediaId(podcast.getPodcastURL()).build());
        }
        // Prepares only when idle, as on first use or after the stream stopped the player; a
        // paused item is already prepared.
        if (player.getPlaybackState() == Player.STATE_IDLE) {
            player.prepare();
        }
        // Until preparation reports a duration, the fraction cannot become a position, so it waits
        // in pendingProgress for the listener.
        if (player.getDuration() == C.TIME_UNSET) {
            pendingProgress = progress;
        } else {
            player.seekTo((long) (progress * player.getDuration()));
        }
        player.play();
    }

    /**
     * Moves the podcast by the given milliseconds, kept within the episode.
     */
    private void jump(long milliseconds) {
        if (player.getDuration() == C.TIME_UNSET) {
            return;
        }
        // Clamps the result to the episode: at 75000 of 90000 ms a forward jump lands at 90000,
        // and from 15000 a backward jump lands at 0.
        player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + milliseconds)));
        saveCurrentProgress();
    }

    private void saveCurrentProgress() {
        // Skips an unknown duration, which ExoPlayer reports as a negative constant, and zero,
        // which would divide by zero.
        if (player.getDuration() > 0) {
            savePodcastProgress(player.getCurrentMediaItem().mediaId, (double) player.getCurrentPosition() / player.getDuration());
        }
    }

    @Override
    public void onDestroy() {
        // Stops the ticking task and detaches from the shared player; the player itself stays in
        // the application.
        handler.removeCallbacks(progressUpdater);
        player.removeListener(playerListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The fraction (0 to 1) of the podcast with this URL that has been played, 0 when none.
     */
    public static double getPodcastProgress(String podcastURL) {
        // Stored as a float, so a saved fraction comes back with float precision: 0.2 reads as
        // about 0.2000000030.
        return preferences().getFloat(podcastURL, 0);
    }

    /**
     * Saves the fraction played of the selected podcast.
     */
    public static void savePodcastProgress(double progress) {
        // Keyed by the selected URL, not the loaded item; with no selection nothing is saved.
        String podcastURL = BrandedApplication.getContext().getSelectedPodcastURL();
        if (podcastURL != null) {
            savePodcastProgress(podcastURL, progress);
        }
    }

    private static void savePodcastProgress(String podcastURL, double progress) {
        preferences().edit().putFloat(podcastURL, (float) progress).apply();
    }

    public static String getPodcastFormattedDate(Date date) {
        // US month names in month, day, four-digit year order; a null date gives an empty string.
        return date == null ? "" : new SimpleDateFormat("MMMM d, yyyy", Locale.US).format(date);
    }

    public static void generateAndroidAutoPlaylistItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> playlists, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Each playlist becomes a browsable folder whose media id is the playlist id, the parentId
        // that generateAndroidAutoPodcastItems filters on. The results must be read here, before
        // the caller's realm is closed below.
        for (PodcastPlaylist playlist : playlists) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(playlist.getId()).setTitle(playlist.getTitle()).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }

    public static void generateAndroidAutoPodcastItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // Lists the episodes whose playlistId equals the chosen folder, with the podcast id as
        // media id and the show as subtitle; an unknown id sends an empty list.
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(podcast.getPodcastId()).setTitle(podcast.getTitle()).setSubtitle(podcast.getShow()).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        realm.close();
        result.sendResult(mediaItems);
    }
}
