/*
 * Writes one Podcast row in its own Realm transaction and marks the same URL as the application's
 * selected podcast, both before MainActivity exists. It then builds the activity through its whole
 * lifecycle and drains the main looper before it reads the player fragment's dialog and views.
 */
package com.quarotor.branded;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quarotor.branded.model.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import io.realm.Realm;

/**
 * Not a test: starts the app and its launcher in Robolectric, with one made-up podcast selected,
 * and prints what the player dialog shows. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Podcast("1", "http://127.0.0.1:8000/episode1.mp3", "1", "Episode One", "The Morning Show", new Date(), null));
        realm.commitTransaction();
        realm.close();
        // The string matches the stored row's URL exactly, so the selection points at that row.
        BrandedApplication.getContext().setSelectedPodcastURL("http://127.0.0.1:8000/episode1.mp3");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work that the activity posts to the main looper, such as showing the player dialog, runs
        // only once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // findFragmentByTag returns null when no fragment has this tag, and the next line would
        // then throw a NullPointerException.
        PodcastPlayerFragment player = (PodcastPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("podcastPlayer");
        System.out.println("Player dialog showing: " + player.getDialog().isShowing());
        System.out.println("Title: " + player.titleTextView.getText());
        System.out.println("Show: " + player.showTextView.getText());
        System.out.println("Date: " + player.dateTextView.getText());
        System.out.println("Progress: " + player.progressBar.getProgress() + "%");
    }
}
