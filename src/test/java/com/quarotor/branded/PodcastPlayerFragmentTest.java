package com.quarotor.branded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;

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
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

import io.realm.Realm;

/** Jobs 1 to 5: the player dialog that the launcher shows, driving PodcastService. */
@RunWith(RobolectricTestRunner.class)
public class PodcastPlayerFragmentTest {
    private TestAudio audio;
    private BrandedApplication app;
    private String url;
    private ServiceController<PodcastService> service;

    @Before
    public void setUp() throws Exception {
        audio = new TestAudio(90);
        url = audio.url("episode.mp3");
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(new Podcast("p1", url, "list1", "Morning Talk", "The Show", new Date(1765929600000L), null));
        realm.commitTransaction();
        realm.close();
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    private PodcastPlayerFragment launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PodcastPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("podcastPlayer");
    }

    /** Runs the command that the dialog last sent to PodcastService. */
    private Intent runPodcastService(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        if (service == null) {
            service = Robolectric.buildService(PodcastService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, 1);
        return intent;
    }

    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static String lastEvent() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").get(ShadowLog.getLogsForTag("FirebaseAnalytics").size() - 1).msg;
    }

    @Test
    public void showsSelectedPodcastWithSavedProgress() {
        app.setSelectedPodcastURL(url);
        PodcastService.savePodcastProgress(0.25);
        PodcastPlayerFragment fragment = launch();
        assertTrue(fragment.getDialog().isShowing());
        assertEquals("Morning Talk", fragment.titleTextView.getText().toString());
        assertEquals("The Show", fragment.showTextView.getText().toString());
        assertEquals("DECEMBER 17, 2025", fragment.dateTextView.getText().toString());
        assertEquals(25, fragment.progressBar.getProgress());
        assertEquals(250, fragment.progressSeekBar.getProgress());
        assertEquals(R.drawable.podcast_play, icon(fragment.playPauseButton));
    }

    @Test
    public void withoutSelectedPodcastShowsNothingAndPlayDoesNothing() {
        PodcastPlayerFragment fragment = launch();
        assertEquals("", fragment.titleTextView.getText().toString());
        fragment.playPauseButton.performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(R.drawable.podcast_play, icon(fragment.playPauseButton));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").isEmpty());
    }

    @Test
    public void playPausePlaysAndStopsThePodcast() throws Exception {
        app.setSelectedPodcastURL(url);
        PodcastService.savePodcastProgress(0.5);
        PodcastPlayerFragment fragment = launch();
        fragment.playPauseButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_PLAY");
        assertEquals(R.drawable.podcast_pause, icon(fragment.playPauseButton));
        assertEquals("podcast action=play show=The Show title=Morning Talk", lastEvent());
        TestAudio.waitFor(() -> app.getmPlayer().isPlaying() && fragment.progressBar.getProgress() >= 50);

        fragment.playPauseButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_STOP");
        assertFalse(app.isPodcastPlaying());
        assertEquals(R.drawable.podcast_play, icon(fragment.playPauseButton));
        assertEquals("podcast action=pause show=The Show title=Morning Talk", lastEvent());
        assertEquals((double) app.getmPlayer().getCurrentPosition() / 90000, PodcastService.getPodcastProgress(url), 0.001);
    }

    @Test
    public void jumpButtonsMoveThirtySecondsWithinTheEpisode() throws Exception {
        app.setSelectedPodcastURL(url);
        PodcastService.savePodcastProgress(0.5);
        PodcastPlayerFragment fragment = launch();
        fragment.playPauseButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_PLAY");
        fragment.playPauseButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_STOP");
        TestAudio.waitFor(() -> app.getmPlayer().getPlaybackState() == Player.STATE_READY);
        assertEquals(45000, app.getmPlayer().getCurrentPosition(), 100);

        fragment.jumpForwardButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_FORWARD");
        assertEquals(75000, app.getmPlayer().getCurrentPosition(), 100);
        fragment.jumpForwardButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_FORWARD");
        assertEquals(90000, app.getmPlayer().getCurrentPosition(), 100);
        for (int jump = 0; jump < 4; jump++) {
            fragment.jumpBackwardButton.performClick();
            runPodcastService("com.cnyapps.wour.ACTION_PLAYER_BACKWARD");
        }
        assertEquals(0, app.getmPlayer().getCurrentPosition());
        assertEquals(0, PodcastService.getPodcastProgress(url), 0);
    }

    @Test
    public void scrubbingSavesTheFractionAndResumesThere() throws Exception {
        app.setSelectedPodcastURL(url);
        PodcastPlayerFragment fragment = launch();
        fragment.playPauseButton.performClick();
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_PLAY");
        TestAudio.waitFor(() -> app.getmPlayer().isPlaying());

        SeekBar.OnSeekBarChangeListener listener = shadowOf(fragment.progressSeekBar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(fragment.progressSeekBar);
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_STOP");
        fragment.progressSeekBar.setProgress(200);
        assertEquals("0:18", fragment.currentTimeTextView.getText().toString());
        assertEquals("1:12", fragment.durationTextView.getText().toString());
        listener.onStopTrackingTouch(fragment.progressSeekBar);
        assertEquals(0.2, PodcastService.getPodcastProgress(url), 0.0001);
        assertEquals("podcast action=scrub show=The Show title=Morning Talk", lastEvent());
        runPodcastService("com.cnyapps.wour.ACTION_PLAYER_PLAY");
        assertTrue(app.getmPlayer().getCurrentPosition() >= 18000);
        assertTrue(app.isPodcastPlaying());
    }

    @Test
    public void followsStateAndProgressBroadcasts() {
        app.setSelectedPodcastURL(url);
        PodcastPlayerFragment fragment = launch();
        app.sendBroadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_STATE").setPackage(app.getPackageName()).putExtra("state", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fragment.progress.isShowing());
        assertEquals(R.drawable.podcast_pause, icon(fragment.playPauseButton));

        app.sendBroadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_STATE").setPackage(app.getPackageName()).putExtra("state", 4));
        app.sendBroadcast(new Intent("com.cnyapps.wour.BROADCAST_PLAYER_PROGRESS").setPackage(app.getPackageName())
                .putExtra("progress", 0.75).putExtra("duration", 4000000.0).putExtra("time", 45000.0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.progress.isShowing());
        assertEquals(R.drawable.podcast_play, icon(fragment.playPauseButton));
        assertEquals(75, fragment.progressBar.getProgress());
        assertEquals(750, fragment.progressSeekBar.getProgress());
        assertEquals("0:45", fragment.currentTimeTextView.getText().toString());
        assertEquals("1:05:55", fragment.durationTextView.getText().toString());
    }
}
