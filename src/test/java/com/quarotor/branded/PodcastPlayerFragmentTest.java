/*
 * Robolectric tests for the player dialog that MainActivity shows, played against a local episode
 * whose length the assertions take as 90000 ms. Each test stores one podcast, then selects it and
 * saves a starting fraction before launching the activity. Dialog commands are caught as started
 * services and run through one PodcastService, while player broadcasts are sent by hand where a
 * test sets the state. The checks cover the dialog's text, bars, icons, saved progress and
 * analytics events.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Date;
import java.util.List;

/** The player dialog that the launcher shows, driving PodcastService. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerFragmentTest {
    private static final String EVENT = " show=The Show title=Morning Talk";
    private TestSupport audio;
    private BrandedApplication app;
    private ExoPlayer player;
    private String url;
    private ServiceController<PodcastService> service;
    private PodcastPlayerFragment fragment;

    @Before
    public void setUp() throws Exception {
        audio = new TestSupport(90);
        url = audio.url("episode.mp3");
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        player = app.getmPlayer();
        TestSupport.store(new Podcast("p1", url, "list1", "Morning Talk", "The Show", new Date(1765929600000L), null));
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    /**
     * Selection comes first because savePodcastProgress(double) saves under the selected URL; with
     * null selected, nothing is saved.
     */
    private void launch(String selectedURL, double savedProgress) {
        app.setSelectedPodcastURL(selectedURL);
        PodcastService.savePodcastProgress(savedProgress);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the dialog fragment be committed and shown before it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PodcastPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("podcastPlayer");
    }

    /** Runs the command that the dialog sent to PodcastService. */
    private void runPodcastService(String action) {
        // Fails if the dialog sent no command or a different one.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals("com.cnyapps.wour.ACTION_PLAYER_" + action, intent.getAction());
        // The service is created once per test, so its listener and progress task register a
        // single time and its state survives between commands.
        if (service == null) {
            service = Robolectric.buildService(PodcastService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    private int icon() {
        // Identifies the play or pause icon by the resource id its drawable was loaded from.
        return shadowOf(fragment.playPauseButton.getDrawable()).getCreatedFromResId();
    }

    private void broadcast(Intent intent) {
        // Scoped to the app package, matching the service's own broadcasts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsSelectedPodcastWithSavedProgress() {
        launch(url, 0.25);
        assertTrue(fragment.getDialog().isShowing());
        assertEquals(List.of("Morning Talk", "The Show", "DECEMBER 17, 2025"), List.of(fragment.titleTextView.getText().toString(),
                fragment.showTextView.getText().toString(), fragment.dateTextView.getText().toString()));
        // The bar runs from 0 to 100 and the seek bar from 0 to 1000: 0.25 gives 25 and 250.
        assertEquals(25, fragment.progressBar.getProgress());
        assertEquals(250, fragment.progressSeekBar.getProgress());
        assertEquals(R.drawable.podcast_play, icon());
        // A URL that was never saved reads as the default 0.
        assertEquals(0, PodcastService.getPodcastProgress(audio.url("other.mp3")), 0);
    }

    @Test
    public void withoutSelectedPodcastShowsNothingAndPlayDoesNothing() {
        // With no selection, the 0.5 is not saved and the dialog shows empty text.
        launch(null, 0.5);
        fragment.playPauseButton.performClick();
        assertEquals("", fragment.titleTextView.getText().toString());
        // No command reaches the service, the icon stays play, and no event is logged.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.podcast_play, icon());
        assertTrue(events().isEmpty());
    }

    @Test
    public void playPausePlaysAndStopsThePodcast() throws Exception {
        launch(url, 0.5);
        fragment.playPauseButton.performClick();
        runPodcastService("PLAY");
        assertEquals(R.drawable.podcast_pause, icon());
        // The saved 0.5 of the 90000 ms episode resumes at 45000, so once playing the bar reaches
        // at least 50.
        TestSupport.waitFor(() -> player.isPlaying() && fragment.progressBar.getProgress() >= 50);

        fragment.playPauseButton.performClick();
        runPodcastService("STOP");
        assertFalse(app.isPodcastPlaying());
        assertEquals(R.drawable.podcast_play, icon());
        assertEquals(List.of("podcast action=play" + EVENT, "podcast action=pause" + EVENT), events());
        // Stop saves the paused position as its fraction of 90000 ms, within float tolerance.
        assertEquals(player.getCurrentPosition() / 90000.0, PodcastService.getPodcastProgress(url), 0.001);
    }

    @Test
    public void jumpButtonsMoveThirtySecondsWithinTheEpisode() throws Exception {
        launch(url, 0.5);
        fragment.playPauseButton.performClick();
        runPodcastService("PLAY");
        fragment.playPauseButton.performClick();
        runPodcastService("STOP");
        // Play is followed at once by stop; waiting for the ready state lets the pending 0.5 seek
        // land at 45000.
        TestSupport.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(45000, player.getCurrentPosition(), 100);

        fragment.jumpForwardButton.performClick();
        runPodcastService("FORWARD");
        // 45000 + 30000 = 75000; the next jump would reach 105000 and is clamped to 90000.
        assertEquals(75000, player.getCurrentPosition(), 100);
        fragment.jumpForwardButton.performClick();
        runPodcastService("FORWARD");
        assertEquals(90000, player.getCurrentPosition(), 100);
        // From 90000, four backward jumps give 60000, 30000, 0 and 0, and the saved fraction is 0
        // / 90000 = 0.
        for (int jump = 0; jump < 4; jump++) {
            fragment.jumpBackwardButton.performClick();
            runPodcastService("BACKWARD");
        }
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, PodcastService.getPodcastProgress(url), 0);
    }

    @Test
    public void scrubbingSavesTheFractionAndResumesThere() throws Exception {
        launch(url, 0);
        fragment.playPauseButton.performClick();
        runPodcastService("PLAY");
        TestSupport.waitFor(() -> player.isPlaying());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(fragment.progressSeekBar).getOnSeekBarChangeListener();
        // Starting a drag makes the dialog send stop, which runs next.
        listener.onStartTrackingTouch(fragment.progressSeekBar);
        runPodcastService("STOP");
        // Seek bar 200 of 1000 is 0.2 of 90000 ms: 18000 ms shows as 0:18, and the remaining 72000
        // ms shows as 1:12.
        fragment.progressSeekBar.setProgress(200);
        assertEquals("0:18 1:12", fragment.currentTimeTextView.getText() + " " + fragment.durationTextView.getText());
        // Releasing saves 0.2 and logs a scrub event; the following play resumes from that
        // fraction.
        listener.onStopTrackingTouch(fragment.progressSeekBar);
        assertEquals(0.2, PodcastService.getPodcastProgress(url), 0.0001);
        assertEquals(List.of("podcast action=play" + EVENT, "podcast action=scrub" + EVENT), events());
        runPodcastService("PLAY");
        assertTrue(player.getCurrentPosition() >= 18000 && app.isPodcastPlaying());
    }

    @Test
    public void followsStateAndProgressBroadcasts() {
        launch(url, 0);
        // State 2 is ExoPlayer's buffering state: the dialog shows its spinner and the pause icon.
        broadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_STATE").putExtra("state", 2));
        assertTrue(fragment.progress.isShowing());
        assertEquals(R.drawable.podcast_pause, icon());

        // State 4 is the ended state: the spinner hides and the icon returns to play.
        broadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_STATE").putExtra("state", 4));
        broadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_PROGRESS").putExtra("progress", 0.75)
                .putExtra("duration", 4000000.0).putExtra("time", 45000.0));
        assertFalse(fragment.progress.isShowing());
        assertEquals(R.drawable.podcast_play, icon());
        // The 75 and 750 come from the progress fraction alone, not from time over duration, which
        // would be about 0.011.
        assertEquals(75, fragment.progressBar.getProgress());
        assertEquals(750, fragment.progressSeekBar.getProgress());
        // The second text is the remaining time: 4000000 - 45000 = 3955000 ms, shown as 1:05:55.
        assertEquals("0:45 1:05:55", fragment.currentTimeTextView.getText() + " " + fragment.durationTextView.getText());
    }
}
