/*
 * Exposes the app's content to media browsers such as Android Auto and turns their transport
 * commands into intents for StreamService or PodcastService. onCreate sets up one
 * MediaSessionCompat, shared through BrandedApplication, and registers its token and callback.
 * Browsers then call onGetRoot and onLoadChildren to walk a tree whose shape depends on
 * Utility.isRadiopup(): station markets, genres and favorites in one mode, and Listen Live plus
 * podcast playlists in the other. Session callbacks and media-button events go through
 * playAndroidAuto, resumeAndroidAuto and stopAndroidAuto. These pick a service from application
 * state and then publish a playing or stopped state with toggleMediaPlaybackState.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat  {

    /**
     * Custom action IDs matched in onCustomAction. Each is forwarded to PodcastService as a
     * backward or forward command, never to StreamService.
     */
    public static final String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    public static final String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";

    /**
     * Media IDs for the fixed browse nodes. Any other parentId reaching onLoadChildren is handed
     * to StationManager or PodcastService to build that node's children.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";

    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    public static final String FAVORITES_MEDIA_ID = "favoritesMediaId";

    /**
     * Session and controller for this service. The session may be one that an earlier instance
     * created and stored on BrandedApplication.
     */
    protected MediaSessionCompat mSession;
    protected MediaControllerCompat mController;
    private MediaSessionCompat.Token mSessionToken;

    @Override
    public void onCreate() {
        super.onCreate();

        setupMediaSession();
    }

    /**
     * Reuses the session stored on BrandedApplication when there is one, so a recreated service
     * keeps that session instead of adding a second. The first instance to run creates the session
     * and stores it there. The token must reach setSessionToken before browser clients connect.
     * setCallback replaces whatever callback the shared session had, so this service's callback
     * handles commands from then on.
     */
    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),MediaButtonIntentReceiver.class.getName());
        PendingIntent mbrIntent = PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");
            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The flags ask for media-button and transport-control commands, and setActive(true) makes
        // the session eligible to receive them.
        mSession.setActive(true);

        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        mSession.setCallback(mMediaSessionCallback);
        // Seeds the published state from BrandedApplication.isPlaying(), the same flag
        // stopAndroidAuto checks for the live player. A browser that connects mid-playback
        // therefore sees PLAYING with a pause action.
        toggleMediaPlaybackState(BrandedApplication.getContext().isPlaying());
    }

    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        // Every client, whatever its package or uid, gets the same root with no extras, so
        // browsing always starts at ROOT_MEDIA_ID.
        return new BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {

        // Every branch must lead to exactly one result.sendResult. Root lists are sent here; other
        // IDs pass result to a helper. The Realm instance is closed here on the root, markets and
        // genres paths; other branches hand it to the helpers.
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        Realm defaultInstance = Realm.getDefaultInstance();

        // In Radiopup mode the root lists three browsable folders, Browse A-Z, Genres and
        // Favorites, all with the listen-live icon. Favorites and any unrecognised ID take the
        // same StationManager call, which receives parentId to tell them apart.
        if (Utility.isRadiopup()) {
            if (parentId.equals(ROOT_MEDIA_ID)) {

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(MARKETS_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Browse A-Z");

                mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder genresBuilder = new MediaDescriptionCompat.Builder();
                genresBuilder.setMediaId(GENRES_MEDIA_ID);
                genresBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                genresBuilder.setTitle("Genres");

                mediaItems.add(new MediaBrowserCompat.MediaItem(genresBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                MediaDescriptionCompat.Builder favoritesBuilder = new MediaDescriptionCompat.Builder();
                favoritesBuilder.setMediaId(FAVORITES_MEDIA_ID);
                favoritesBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                favoritesBuilder.setTitle("Favorites");

                mediaItems.add(new MediaBrowserCompat.MediaItem(favoritesBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                defaultInstance.close();
                result.sendResult(mediaItems);

            } else if (parentId.equals(MARKETS_MEDIA_ID)) {
                // The market and genre helpers take no Realm instance, so the instance is closed
                // before they run.
                defaultInstance.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItems);
            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                defaultInstance.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItems);
            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                StationManager.generateAndroidAutoStationItems(result, defaultInstance, parentId, mediaItems, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, defaultInstance, parentId, mediaItems, this);
            }
        } else {
            // Queried before the branch because both the root node and the Podcasts node use it.
            // Results are sorted by title in ascending order.
            RealmResults<PodcastPlaylist> playlists = defaultInstance.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);
            if (parentId.equals(ROOT_MEDIA_ID)) {

                MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
                builder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                builder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                builder.setTitle("Listen Live");

                // Listen Live is playable rather than browsable, so tapping it arrives at
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID.
                mediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // The Podcasts folder appears only when at least one playlist is stored. With zero
                // playlists, the root holds the single Listen Live item.
                if (playlists.size() > 0) {
                    MediaDescriptionCompat.Builder podcastsBuilder = new MediaDescriptionCompat.Builder();
                    podcastsBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    podcastsBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    podcastsBuilder.setTitle("Podcasts");

                    mediaItems.add(new MediaBrowserCompat.MediaItem(podcastsBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                defaultInstance.close();

                result.sendResult(mediaItems);
            } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, defaultInstance, playlists, mediaItems, this);
            } else {
                // Any other ID is passed, with the open Realm instance, to
                // PodcastService.generateAndroidAutoPodcastItems to build that node's children.
                PodcastService.generateAndroidAutoPodcastItems(result, defaultInstance, parentId, mediaItems, this);
            }
        }
    }

    /**
     * Starts playback for a chosen media ID. In Radiopup mode every ID is treated as a station:
     * its stream URL is saved through StationManager before StreamService is told to play.
     * Otherwise LISTEN_LIVE_MEDIA_ID starts the stream and any other ID is looked up as a
     * podcastId. An ID with no matching podcast starts nothing and leaves the playback state
     * unchanged.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            StationManager.saveStreamUrl(mediaId);

            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");

            try {
                // A failure to start the service is only printed, so the playing state below is
                // published even if the start failed.
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            toggleMediaPlaybackState(true);
        } else {
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent serviceIntent = new Intent(this, StreamService.class);
                serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");

                try {
                    ContextCompat.startForegroundService(this, serviceIntent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                toggleMediaPlaybackState(true);
            } else {
                Realm defaultInstance = Realm.getDefaultInstance();
                Podcast podcast = defaultInstance.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();

                if (podcast != null) {
                    // The URL is read before the Realm instance is closed at the end, since a
                    // managed Podcast cannot be read after close. Playback starts only if
                    // BrandedApplication then reports a selected podcast, and it uses
                    // ACTION_PLAYER_PLAY_REMOTE rather than the plain play action.
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");

                        Intent serviceIntent = new Intent(this, PodcastService.class);
                        serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY_REMOTE");

                        try {
                            ContextCompat.startForegroundService(this, serviceIntent);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        toggleMediaPlaybackState(true);
                    }
                }

                defaultInstance.close();
            }
        }
    }

    /**
     * Resumes whichever player BrandedApplication marks as current. PODCASTS goes to
     * PodcastService; every other value, including no player at all, goes to StreamService. The
     * state is set to playing in both cases without checking that the start succeeded.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");

            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        toggleMediaPlaybackState(true);
    }

    /**
     * Stops only when the current player is actually playing: PODCASTS with isPodcastPlaying(), or
     * LISTENLIVE with isPlaying(). In any other case no intent is sent and the published playback
     * state stays as it was. The stop is delivered by starting the service with a stop action.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS && BrandedApplication.getContext().isPodcastPlaying()) {
            Intent serviceIntent = new Intent(this, PodcastService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_STOP");

            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            toggleMediaPlaybackState(false);
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE && BrandedApplication.getContext().isPlaying()) {
            Intent serviceIntent = new Intent(this, StreamService.class);
            serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_STOP");

            try {
                ContextCompat.startForegroundService(this, serviceIntent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            toggleMediaPlaybackState(false);
        }
    }

    /**
     * Handles transport commands from browsers and controllers. Play, pause and stop log analytics
     * only when Utility.isCarUiMode reports car mode. They always use the streaming player event
     * with the "android auto" source, whichever player is current.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            // Stop is handled the same way as pause and is also logged as "pause".
            super.onStop();
            System.out.println("STOP");
            stopAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);

            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        // The query is not used; a search request simply resumes the current player.
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            resumeAndroidAuto();
            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        /**
         * Handles custom actions from customAction buttons
         */
        @Override
        public void onCustomAction(String action, Bundle extras) {

            super.onCustomAction(action, extras);

            // Any action other than the two jump IDs is ignored. Jumps always target
            // PodcastService and do not change the published playback state.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {

                Intent serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_BACKWARD");

                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {

                Intent serviceIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                serviceIntent.setAction("com.cnyapps.wour.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, serviceIntent);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        // Handles key presses directly instead of calling super, and only on ACTION_DOWN so that a
        // press and its release act once. Returns true for the four handled key codes; null
        // events, key-up events, other keys and other intents return false. Play/pause toggles on
        // BrandedApplication.isPlaying(): when true it stops, otherwise it resumes, and it logs
        // with the "lock screen" source. The other three keys log nothing.
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {

            if(mSession != null) {
                if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                    KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        return false;
                    }

                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            if (BrandedApplication.getContext().isPlaying()) {
                                stopAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                            } else {
                                resumeAndroidAuto();
                                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                            }
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_STOP:
                            stopAndroidAuto();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            stopAndroidAuto();
                            return true;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            resumeAndroidAuto();
                            return true;

                    }

                }
            }

            return false;
        }
    };

    /**
     * Publishes a two-state model: PLAYING offering only ACTION_PAUSE, or STOPPED offering only
     * ACTION_PLAY, so controllers show a single play/pause control. Position is always 0 and speed
     * 1, so no progress is reported. Custom actions are not added here.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat newState;
        if (isPlaying) {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                    .build();
        } else {
            newState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1)
                    .build();
        }
        mSession.setPlaybackState(newState);
    }

    /**
     * Reads the key event from a media-button broadcast, keeps it in a field and prints its
     * action, then aborts the broadcast. Aborting has an effect only when the broadcast is
     * ordered, and then lower-priority receivers do not get it. Broadcasts with another action or
     * without a key event return early and are not aborted.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {
        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return;
            }

            try {
                System.out.println(event.getAction());
            } catch (Exception exception) {

            }
            abortBroadcast();
        }
    }
}
