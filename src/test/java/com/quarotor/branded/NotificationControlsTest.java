/*
 * Robolectric tests that drive each service's notification button end to end. A service is started
 * with a play command, the single action of its last foreground notification is fired, and the
 * main looper is idled so the receiver runs. The service start that the receiver requests is then
 * fed back into the same service. Playback uses a local audio source from TestSupport, and the
 * analytics events recorded along the way are compared in order.
 */
package com.quarotor.branded;

import static com.quarotor.branded.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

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

/** The players' notification buttons, through their receivers, to the services. */
@RunWith(RobolectricTestRunner.class)
public class NotificationControlsTest {
    /**
     * Show and title of the stored podcast as they appear in recorded podcast events.
     */
    private static final String EVENT = " show=The Show title=Morning Talk";
    private TestSupport audio;
    private BrandedApplication app;

    @Before
    public void setUp() throws Exception {
        audio = new TestSupport(60);
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    /** Presses the notification's one button, and returns the command that its receiver sent. */
    private Intent press(Service service, String label) throws Exception {
        // Index 0 is the only action buildPlayerNotification adds; its label shows which command
        // the press should send.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(label, action.title.toString());
        action.actionIntent.send();
        // Broadcasts are delivered on the main looper, so the receiver runs only once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the receiver started nothing, which the last assertion of the podcast test
        // expects.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void streamNotificationStopsAndPlaysTheStream() throws Exception {
        // Before anything is saved, the URL comes from the stream_url resource.
        assertEquals(app.getString(R.string.stream_url), StationManager.getStreamUrl());
        StationManager.saveStreamUrl(audio.url("live"));
        ServiceController<StreamService> service = Robolectric.buildService(StreamService.class,
                new Intent(app, StreamService.class).setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY")).create().startCommand(0, 1);
        // Playback starts asynchronously, so the test polls until the player really plays.
        TestSupport.waitFor(() -> app.getmPlayer().isPlaying());
        assertEquals(audio.url("live"), app.getmPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        Intent stop = press(service.get(), "Stop");
        assertEquals("com.cnyapps.wour.ACTION_PLAYER_STOP", stop.getAction());
        assertEquals(StreamService.class.getName(), stop.getComponent().getClassName());
        // Feeding the receiver's command into the same controller keeps the one service instance
        // whose notification is pressed next.
        service.withIntent(stop).startCommand(0, 2);
        // Checked at once, because stopping takes effect synchronously.
        assertFalse(app.isPlaying());

        Intent play = press(service.get(), "Play");
        assertEquals("com.cnyapps.wour.ACTION_PLAYER_PLAY", play.getAction());
        service.withIntent(play).startCommand(0, 3);
        TestSupport.waitFor(() -> app.getmPlayer().isPlaying());
        // Each press is expected to log one streaming event with the lock screen source, pause
        // first.
        assertEquals(List.of("streaming_player action=pause source=lock screen", "streaming_player action=play source=lock screen"), events());
    }

    @Test
    public void podcastNotificationStopsAndPlaysThePodcastWhileOneIsSelected() throws Exception {
        TestSupport.store(new Podcast("p1", audio.url("episode.mp3"), "list1", "Morning Talk", "The Show", new Date(), null));
        app.setSelectedPodcastURL(audio.url("episode.mp3"));
        ServiceController<PodcastService> service = Robolectric.buildService(PodcastService.class,
                new Intent(app, PodcastService.class).setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY")).create().startCommand(0, 1);
        TestSupport.waitFor(() -> app.isPodcastPlaying());
        assertEquals("Morning Talk", shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        Intent stop = press(service.get(), "Stop");
        assertEquals("com.cnyapps.wour.ACTION_PLAYER_STOP", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertFalse(app.isPodcastPlaying());

        Intent play = press(service.get(), "Play");
        assertEquals("com.cnyapps.wour.ACTION_PLAYER_PLAY", play.getAction());
        // Each press is expected to log both a podcast event and a player event for the same
        // episode.
        assertEquals(List.of("podcast action=pause" + EVENT, "audio_pause show=The Show source=lock screen title=Morning Talk",
                "podcast action=play" + EVENT, "audio_playback show=The Show source=lock screen title=Morning Talk"), events());

        // Once the selection is cleared, the play press starts nothing and logs nothing, so the
        // count stays at four.
        app.setSelectedPodcastURL(null);
        assertNull(press(service.get(), "Play"));
        assertEquals(4, events().size());
    }
}
