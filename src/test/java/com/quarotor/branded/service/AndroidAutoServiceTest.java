/*
 * Hands AndroidAutoService's binder to the application by hand so that a MediaBrowserCompat can
 * connect inside Robolectric. Each test then checks what that connection shows: the browse tree,
 * the service-start intents that commands produce, the session's playback state and the analytics
 * lines. Commands reach the session through reflective calls on MediaSession's callback stub.
 * Setup clears the started-service queue, so each nextCommand sees only intents that the test
 * itself caused. TestSupport serves silent audio that the real PodcastService and StreamService
 * then play.
 */
package com.quarotor.branded.service;

import static com.quarotor.branded.TestSupport.events;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.TestSupport;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** A media client (a car) connected to AndroidAutoService. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {
    /**
     * This is shaped like playbackState(): the state, then the action bitmask, here STATE_STOPPED
     * offering only ACTION_PLAY.
     */
    private static final List<Long> STOPPED = List.of((long) PlaybackStateCompat.STATE_STOPPED, PlaybackStateCompat.ACTION_PLAY);
    private TestSupport audio;
    private BrandedApplication app;
    private AndroidAutoService service;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;

    @Before
    public void setUp() throws Exception {
        // 60 seconds gives 60000 / 36 = 1666 frames of 144 bytes, so 239904 bytes are served for
        // every path.
        audio = new TestSupport(60);
        app = (BrandedApplication) RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(AndroidAutoService.class);
        ComponentName component = new ComponentName(app, AndroidAutoService.class);
        // Robolectric binds services only to binders registered like this; the one given here
        // comes from onBind with the media-browser action.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(app, component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        // Idling runs the connection callbacks; MediaBrowserCompat.getSessionToken throws while
        // the browser is not connected.
        shadowOf(Looper.getMainLooper()).idle();
        controller = new MediaControllerCompat(app, browser.getSessionToken());
        // Service starts during setup are dropped here, so nextCommand sees only what the test
        // triggers.
        shadowOf(app).clearStartedServices();
    }

    @After
    public void tearDown() {
        audio.stop();
    }

    /** The children of parentId as "mediaId title", with " >" for a folder. */
    private List<String> browse(String parentId) {
        List<String> children = new ArrayList<>();
        // Children arrive on the main looper, so the list stays empty until the looper is idled.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(@NonNull String parent, @NonNull List<MediaBrowserCompat.MediaItem> items) {
                for (MediaBrowserCompat.MediaItem item : items) {
                    children.add(item.getMediaId() + " " + item.getDescription().getTitle() + (item.isBrowsable() ? " >" : ""));
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Unsubscribing keeps this callback from adding to a stale list when a later browse asks
        // for the same parent.
        browser.unsubscribe(parentId);
        return children;
    }

    /** Sends a media client's command as the system does: through the session's callback binder. */
    private void command(String name, Object... arguments) throws Exception {
        // mCbStub is the framework session's callback binder; invoking it reaches the session's
        // callback as a remote client's call would.
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        // Three fixed values lead the command's own arguments; onPause, for example, becomes a
        // three-argument call.
        Object[] all = new Object[arguments.length + 3];
        all[0] = "car.client";
        all[1] = 1;
        all[2] = 1000;
        System.arraycopy(arguments, 0, all, 3, arguments.length);
        for (Method method : stub.getType().getDeclaredMethods()) {
            // Methods are matched by name and argument count only: if none match, nothing is
            // invoked and only later assertions fail.
            if (method.getName().equals(name) && method.getParameterCount() == all.length) {
                method.invoke(stub.get(app.getmSession().getMediaSession()), all);
            }
        }
        // The session delivers the command on the main looper, so idling runs it before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void mediaButton(int action, int keyCode) throws Exception {
        // Example: this sends six arguments to onMediaButton: the three fixed values, the key
        // intent, 0 and the receiver.
        command("onMediaButton", new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), 0, new ResultReceiver(null));
    }

    private Intent nextCommand(Class<?> serviceClass, String action) {
        // getNextStartedService removes and returns the next queued start; with none it returns
        // null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        // Example: the action "PLAY_REMOTE" must match the full action that ends in
        // ACTION_PLAYER_PLAY_REMOTE.
        assertEquals("com.cnyapps.wour.ACTION_PLAYER_" + action, intent.getAction());
        return intent;
    }

    /** The session's playback state and the one action that it offers. */
    private List<Long> playbackState() {
        // getActions is a bitmask, so the comparison holds only when exactly that one action bit
        // is set.
        return List.of((long) controller.getPlaybackState().getState(), controller.getPlaybackState().getActions());
    }

    @Test
    public void browsesPlaylistsAndTheirPodcasts() {
        // With no rows stored, the root holds only the Listen Live item; the Podcasts folder
        // appears only after playlists are stored.
        assertEquals(List.of("listenLiveMediaId Listen Live"), browse("rootMediaId"));
        // Sports is stored before News, yet News is listed first at the next check, so the service
        // sets the order rather than taking insertion order.
        TestSupport.store(new PodcastPlaylist("l2", "Sports"), new PodcastPlaylist("l1", "News"),
                new Podcast("p1", "http://podcasts/1.mp3", "l1", "Monday", "Newsroom", new Date(), null),
                new Podcast("p2", "http://podcasts/2.mp3", "l2", "Game day", "Sports Talk", new Date(), null));
        assertEquals(List.of("listenLiveMediaId Listen Live", "podcastsMediaId Podcasts >"), browse("rootMediaId"));
        assertEquals(List.of("l1 News >", "l2 Sports >"), browse("podcastsMediaId"));
        // p2 belongs to l2, so l1 lists only p1, and podcasts come back as playable items without
        // " >".
        assertEquals(List.of("p1 Monday"), browse("l1"));
    }

    @Test
    public void browsesMarketsGenresAndFavoritesInTheMultiStationBuild() throws Exception {
        // The flag goes into the package's metadata before any browse, so the root is built for
        // several stations.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean("com.quarotor.branded.RADIOPUP", true);
        TestSupport.store(new Station("WBBB", "Syracuse", "Rock", "http://stations/b", true),
                new Station("WAAA", "Albany", "Rock", "http://stations/a", false),
                new Station("WCCC", "Syracuse", "Jazz", "http://stations/c", false));
        assertEquals(List.of("marketsMediaId Browse A-Z >", "genresMediaId Genres >", "favoritesMediaId Favorites >"), browse("rootMediaId"));
        // Syracuse has two stations but one folder, and each market folder's media ID is the
        // market name itself.
        assertEquals(List.of("Albany Albany >", "Syracuse Syracuse >"), browse("marketsMediaId"));
        assertEquals(List.of("Jazz Jazz >", "Rock Rock >"), browse("genresMediaId"));
        // A market or genre name browses to its stations, each listed with its stream URL as the
        // media ID.
        assertEquals(List.of("http://stations/b WBBB", "http://stations/c WCCC"), browse("Syracuse"));
        assertEquals(List.of("http://stations/a WAAA", "http://stations/b WBBB"), browse("Rock"));
        assertEquals(List.of("http://stations/b WBBB"), browse("favoritesMediaId"));

        command("onPlayFromMediaId", "http://stations/c", null);
        nextCommand(StreamService.class, "PLAY");
        // Playing a station by its URL starts StreamService and saves that URL as the stream to
        // play.
        assertEquals("http://stations/c", StationManager.getStreamUrl());
    }

    @Test
    public void playsAPodcastAndPausesItWithThePlaybackStateFollowing() throws Exception {
        TestSupport.store(new Podcast("p1", audio.url("p1.mp3"), "l1", "Monday", "Newsroom", new Date(), null));
        assertEquals(STOPPED, playbackState());
        // An ID that matches no podcast starts no service.
        command("onPlayFromMediaId", "unknown", null);
        assertNull(shadowOf(app).getNextStartedService());

        command("onPlayFromMediaId", "p1", null);
        Intent play = nextCommand(PodcastService.class, "PLAY_REMOTE");
        assertEquals(audio.url("p1.mp3"), app.getSelectedPodcastURL());
        // The state turns to playing, offering pause, as soon as the command is handled, before
        // PodcastService has run.
        assertEquals(List.of((long) PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.ACTION_PAUSE), playbackState());
        // Robolectric does not run a service from a queued start intent, so the test builds it
        // from that intent (flags 0, start ID 1).
        Robolectric.buildService(PodcastService.class, play).create().startCommand(0, 1);
        TestSupport.waitFor(() -> app.isPodcastPlaying());

        command("onPause");
        nextCommand(PodcastService.class, "STOP");
        assertEquals(STOPPED, playbackState());
        command("onPlay");
        // After a podcast has played, onPlay and onPlayFromSearch go to PodcastService rather than
        // StreamService.
        nextCommand(PodcastService.class, "PLAY");
        command("onPlayFromSearch", "news", null);
        nextCommand(PodcastService.class, "PLAY");
        // None of these podcast commands log analytics events.
        assertEquals(0, events().size());
    }

    @Test
    public void playsAndStopsListenLiveWithAnalyticsInCarMode() throws Exception {
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        command("onPlayFromMediaId", "listenLiveMediaId", null);
        Intent play = nextCommand(StreamService.class, "PLAY");
        // The URL is saved after the PLAY intent is queued but before the service runs, so
        // StreamService plays from the local server.
        StationManager.saveStreamUrl(audio.url("live"));
        Robolectric.buildService(StreamService.class, play).create().startCommand(0, 1);
        TestSupport.waitFor(() -> app.isPlaying());

        command("onStop");
        nextCommand(StreamService.class, "STOP");
        assertEquals(List.of("streaming_player action=play source=android auto", "streaming_player action=pause source=android auto"), events());
    }

    @Test
    public void jumpActionsMoveThePodcast() throws Exception {
        // The jump actions carry no extras; each one maps to a single PodcastService command.
        command("onCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_BACKWARD, null);
        nextCommand(PodcastService.class, "BACKWARD");
        command("onCustomAction", AndroidAutoService.CUSTOM_ACTION_JUMP_FORWARD, null);
        nextCommand(PodcastService.class, "FORWARD");
    }

    @Test
    public void mediaButtonsToggleTheCurrentPlayer() throws Exception {
        // Key-up events are ignored; only key-down starts anything.
        mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertNull(shadowOf(app).getNextStartedService());

        // With nothing playing, play/pause starts the live stream through StreamService.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        Intent play = nextCommand(StreamService.class, "PLAY");
        StationManager.saveStreamUrl(audio.url("live"));
        Robolectric.buildService(StreamService.class, play).create().startCommand(0, 1);
        TestSupport.waitFor(() -> app.isPlaying());

        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        nextCommand(StreamService.class, "STOP");
        assertEquals(List.of("streaming_player action=play source=lock screen", "streaming_player action=pause source=lock screen"), events());
        // The stop and play keys send STOP and PLAY directly instead of toggling.
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
        nextCommand(StreamService.class, "STOP");
        mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
        nextCommand(StreamService.class, "PLAY");
    }

    @Test
    public void mediaButtonReceiverAbortsOrderedKeyBroadcasts() {
        List<Intent> passed = new ArrayList<>();
        IntentFilter high = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority 10 beats the other receiver's default of 0, so the service's receiver gets the
        // ordered broadcast first.
        high.setPriority(10);
        // MediaButtonIntentReceiver is an inner class, so an instance is created through the
        // service.
        app.registerReceiver(service.new MediaButtonIntentReceiver(), high, Context.RECEIVER_NOT_EXPORTED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(intent);
            }
        }, new IntentFilter(Intent.ACTION_MEDIA_BUTTON), Context.RECEIVER_NOT_EXPORTED);
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The broadcast carried a key event and was aborted, so the lower-priority receiver got
        // nothing.
        assertEquals(0, passed.size());
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a key event the broadcast is not aborted and reaches the second receiver.
        assertEquals(1, passed.size());
    }
}
