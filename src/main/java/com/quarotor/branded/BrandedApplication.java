/*
 * Keeps the app-wide state that the two playback services and the player dialog share. onCreate
 * stores the instance in a static field, initialises Realm and the image loader, and opens one
 * Realm used for podcast lookups. The player is built on first request, so whichever service asks
 * first creates it and the other reuses it. currentPlayer records which service last took it. The
 * selected podcast is held only as its URL and is looked up in Realm on each request.
 */
package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds what the app shares: the one player that both services play through, which of them is
 * current, the selected podcast and the media session.
 */
public class BrandedApplication extends Application {

    public enum PlayerType {
        LISTENLIVE, PODCASTS
    }

    /**
     * Null until onCreate runs, so getContext must not be called before the application is
     * created.
     */
    private static BrandedApplication context;
    private ExoPlayer mPlayer;
    /**
     * Null until a service first plays; while null, isPodcastPlaying is false and neither
     * service's check for its own player passes.
     */
    private PlayerType currentPlayer;
    private MediaSessionCompat mSession;
    private String selectedPodcastURL;
    private Realm realm;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        Realm.init(this);
        realm = Realm.getDefaultInstance();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public ExoPlayer getmPlayer() {
        // Built once and never released here, so a stream loaded after a podcast replaces it in
        // the same player instead of playing alongside it.
        if (mPlayer == null) {
            mPlayer = new ExoPlayer.Builder(this).build();
        }
        return mPlayer;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    /**
     * True while the player is set to play a loaded stream or podcast, buffering included.
     */
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.getPlayWhenReady()
                && (mPlayer.getPlaybackState() == Player.STATE_BUFFERING || mPlayer.getPlaybackState() == Player.STATE_READY);
    }

    public boolean isPodcastPlaying() {
        return currentPlayer == PlayerType.PODCASTS && isPlaying();
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public String getSelectedPodcastURL() {
        return selectedPodcastURL;
    }

    public void setSelectedPodcastURL(String selectedPodcastURL) {
        this.selectedPodcastURL = selectedPodcastURL;
    }

    public Podcast getSelectedPodcast() {
        if (selectedPodcastURL == null) {
            return null;
        }
        // Uses the Realm opened in onCreate, which belongs to the main thread; returns null when
        // no stored podcast has this URL.
        return realm.where(Podcast.class).equalTo("podcastURL", selectedPodcastURL).findFirst();
    }
}
