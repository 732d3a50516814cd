/*
 * Sends player events to Firebase Analytics through one lazily created instance bound to the
 * application context. Podcast events share a bundle of title, show and optional source built by
 * podcastParams. The stream event carries only action and source.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.GenericPodcast;

/**
 * Logs the players' events to Firebase, one event a call.
 */
public class Analytics {

    public enum PodcastPlayerEvent {
        AUDIO_PLAYBACK, AUDIO_PAUSE
    }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so concurrent first calls build a single instance; only the application context
     * is kept, so no activity is held.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebasePodcastEvent(String action, GenericPodcast podcast, String source, Context context) {
        Bundle params = podcastParams(podcast, source);
        params.putString("action", action);
        firebaseAnalytics.logEvent("podcast", params);
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", params);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, GenericPodcast podcast, Context context) {
        // The enum name becomes the event name in lower case: AUDIO_PLAYBACK logs as
        // audio_playback.
        firebaseAnalytics.logEvent(event.name().toLowerCase(), podcastParams(podcast, source));
    }

    /**
     * The podcast must be non-null; a null source leaves the source key out instead of storing
     * null.
     */
    private Bundle podcastParams(GenericPodcast podcast, String source) {
        Bundle params = new Bundle();
        params.putString("title", podcast.getTitle());
        params.putString("show", podcast.getShow());
        if (source != null) {
            params.putString("source", source);
        }
        return params;
    }
}
