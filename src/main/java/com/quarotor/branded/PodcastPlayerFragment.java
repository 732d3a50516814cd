/*
 * Shows a dialog player for the selected podcast and controls playback by sending action intents
 * to PodcastService. Playback flags, the player and the current selection are read from the shared
 * object returned by BrandedApplication.getContext(). The service reports back through two
 * broadcasts, one for player state and one for progress. The fragment listens to them only between
 * onResume and onPause. Progress arrives as a fraction from 0 to 1 and is drawn on a progress bar
 * scaled to 100 and a seek bar scaled to 1000. Dragging the seek bar stops playback, previews
 * times while dragging, then saves the chosen fraction and sends play again.
 */
package com.quarotor.branded;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.exoplayer2.Player;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.GenericPodcast;
import com.quarotor.branded.service.PodcastService;

import io.realm.Realm;

/**
 * Most helpers null-check a view before using it, so a view that is missing from the inflated
 * layout is skipped rather than causing a crash.
 */
public class PodcastPlayerFragment extends DialogFragment {
    /**
     * A modal spinner that is shown with a buffering message during buffering. It is dismissed on
     * the ready, ended and idle states, or when a start finds the player already playing.
     */
    protected ProgressDialog progress;
    protected ImageView podcastImageView;
    /**
     * New receivers are created on every resume and unregistered on pause, so a paused fragment
     * gets no updates.
     */
    private BroadcastReceiver playerStateReceiver;
    private BroadcastReceiver playerProgressReceiver;
    protected ProgressBar progressBar;
    protected TextView durationTextView;
    protected TextView currentTimeTextView;
    protected ImageButton playPauseButton;
    protected ImageButton jumpBackwardButton;
    protected ImageButton jumpForwardButton;
    protected TextView showTextView;
    protected TextView titleTextView;
    protected TextView dateTextView;
    /**
     * Taken from the default instance in onAttach and closed in onDestroy, so the two calls stay
     * paired.
     */
    private Realm realm;

    protected SeekBar progressSeekBar;
    private View parentView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        realm = Realm.getDefaultInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        parentView = inflater.inflate(R.layout.fragment_podcast_player, container, false);
        podcastImageView = parentView.findViewById(R.id.podcastImageView);
        progressBar = parentView.findViewById(R.id.progressBar);
        durationTextView = parentView.findViewById(R.id.durationTextView);
        currentTimeTextView = parentView.findViewById(R.id.currentTimeTextView);
        playPauseButton = parentView.findViewById(R.id.playPauseButton);
        jumpBackwardButton = parentView.findViewById(R.id.jumpBackwardButton);
        jumpForwardButton = parentView.findViewById(R.id.jumpForwardButton);
        showTextView = parentView.findViewById(R.id.showTextView);
        titleTextView = parentView.findViewById(R.id.titleTextView);
        dateTextView = parentView.findViewById(R.id.dateTextView);
        progressSeekBar = parentView.findViewById(R.id.progressSeekBar);
        playPauseButton.setOnClickListener(view -> playPause());
        jumpBackwardButton.setOnClickListener(view -> jumpBackward());
        jumpForwardButton.setOnClickListener(view -> jumpForward());
        // The dialog is created here but only appears when a buffering state arrives.
        progress = new ProgressDialog(getActivity());
        // The first icon comes from the app-wide playing flag, because no state broadcast can
        // arrive before onResume registers the receiver.
        if(BrandedApplication.getContext().isPlaying()){
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
        // Shows the saved position for the selected URL so the bars are correct before the first
        // progress broadcast. With no URL selected, the bars keep their layout defaults.
        if(BrandedApplication.getContext().getSelectedPodcastURL() != null){
            updateProgress(PodcastService.getPodcastProgress(BrandedApplication.getContext().getSelectedPodcastURL()));
        }
        refreshMetaData();
        if(progressSeekBar != null){
            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if(BrandedApplication.getContext().getmPlayer() != null){
                        double duration = BrandedApplication.getContext().getmPlayer().getDuration();
                        updateDurationAndCurrentTime(duration,(progress / 1000.0) * duration);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Playback stays stopped for the length of the drag and is restarted in
                    // onStopTrackingTouch.
                    stopStreamService();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The seek value is turned back into a fraction, e.g. 500 becomes 0.5, and
                    // saved before the play action is sent. The scrub event is only tracked when a
                    // podcast is selected.
                    PodcastService.savePodcastProgress(seekBar.getProgress() / 1000.0);
                    startStreamService();
                    if(BrandedApplication.getContext().getSelectedPodcast() != null){
                        Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("scrub", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
                    }
                }
            });
        }
        return parentView;
    }

    protected void playPause(){
        // With no podcast selected, neither branch acts, so the icon and analytics stay unchanged.
        // Otherwise the icon is set at once and later state broadcasts can change it again.
        if(BrandedApplication.getContext().isPodcastPlaying()) {
            if(BrandedApplication.getContext().getSelectedPodcast() != null){
                stopStreamService();
                playPauseButton.setImageResource(R.drawable.podcast_play);
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        } else {
            if(BrandedApplication.getContext().getSelectedPodcast() != null){
                startStreamService();
                playPauseButton.setImageResource(R.drawable.podcast_pause);
                Analytics.getInstance(getActivity()).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, getActivity());
            }
        }
    }

    protected void jumpBackward(){
        // Only sends the action; the size of the jump is decided by the service, not here.
        // ContextCompat uses startForegroundService on Android 8.0 and later and startService
        // before that.
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.cnyapps.wour.ACTION_PLAYER_BACKWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    protected void jumpForward(){
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.cnyapps.wour.ACTION_PLAYER_FORWARD");
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    private void startStreamService(){
        Intent intent = new Intent(getActivity(), PodcastService.class);
        intent.setAction("com.cnyapps.wour.ACTION_PLAYER_PLAY");
        ContextCompat.startForegroundService(getActivity(),intent);
        // Intent delivery is asynchronous, so isPlaying still reflects the state before this
        // request. This branch therefore only acts on a player that was already playing; otherwise
        // the icon waits for a state broadcast.
        if(BrandedApplication.getContext().isPlaying()){
            if(progress != null && progress.isShowing()){
                progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        }
    }

    private void stopStreamService(){
        Intent intent = new Intent(getActivity(), PodcastService.class);
        // Used by the pause button and at the start of a seek-bar drag.
        intent.setAction("com.cnyapps.wour.ACTION_PLAYER_STOP");
        ContextCompat.startForegroundService(getActivity(), intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        playerStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only intents carrying a state extra are handled, so the -1 default never reaches
                // onStateChanged.
                if(intent.hasExtra("state")){
                    onStateChanged(intent.getIntExtra("state", -1));
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getActivity(), playerStateReceiver, new IntentFilter("com.cnyapps.wour.BROADCAST_PLAYER_STATE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        playerProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.hasExtra("progress")){
                    // The presence of progress alone gates the call. A missing duration or time
                    // arrives as -1 and is passed on as it is.
                    onProgressChanged(intent.getDoubleExtra("progress", -1), intent.getDoubleExtra("duration", -1), intent.getDoubleExtra("time", -1));
                }
            }
        };
        ContextCompat.registerReceiver(getActivity(), playerProgressReceiver, new IntentFilter("com.cnyapps.wour.BROADCAST_PLAYER_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void onStateChanged(int state) {
        // Only the four player states are handled; any other value leaves the UI unchanged.
        // Buffering shows the spinner together with the pause icon.
        if(state == Player.STATE_ENDED){
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_play);
        } else if(state == Player.STATE_BUFFERING){
            if(progress != null){
                progress.setMessage("Buffering...");
                progress.show();
            }
            playPauseButton.setImageResource(R.drawable.podcast_pause);
        } else if (state == Player.STATE_READY) {
            if(progress != null){
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }

            // Being ready does not mean playing, so the icon follows playWhenReady, and a null
            // player shows play. Metadata is then reloaded so the text and image match the current
            // selection.
            if (BrandedApplication.getContext().getmPlayer() != null && BrandedApplication.getContext().getmPlayer().getPlayWhenReady()) {
                playPauseButton.setImageResource(R.drawable.podcast_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.podcast_play);
            }
            refreshMetaData();
        } else if(state == Player.STATE_IDLE){
            if (this.progress != null && this.progress.isShowing()) {
                this.progress.dismiss();
            }
            playPauseButton.setImageResource(R.drawable.podcast_play);
        }
    }

    private void onProgressChanged(double progress, double duration, double currentTime){
        updateProgress(progress);
        updateDurationAndCurrentTime(duration, currentTime);
    }

    /**
     * For example, 0.25 sets the progress bar to 25 and the seek bar to 250, and 0.1234 rounds to
     * 12 and 123. Setting the seek bar also calls its change listener with fromUser false.
     */
    private void updateProgress(double progress){
        if(progressBar != null){
            progressBar.setProgress((int) Math.round(progress * 100));
        }
        if(progressSeekBar != null){
            progressSeekBar.setProgress((int) Math.round(progress * 1000));
        }
    }

    private void updateDurationAndCurrentTime(double duration, double currentTime){
        if(durationTextView != null){
            // The duration label shows time remaining rather than total length, e.g. a duration of
            // 3600 and a current time of 900 display 2700.
            durationTextView.setText(Utility.formatTime(duration - currentTime));
        }
        if(currentTimeTextView != null){
            currentTimeTextView.setText(Utility.formatTime(currentTime));
        }
    }

    private void refreshMetaData(){
        // With no podcast selected, every view keeps whatever it showed before.
        if(BrandedApplication.getContext().getSelectedPodcast() != null){
            GenericPodcast selectedPodcast = BrandedApplication.getContext().getSelectedPodcast();
            // The station image stands in while loading, for an empty URL and on failure. Images
            // are cached in memory and on disk, and RGB_565 uses two bytes per pixel instead of
            // four.
            DisplayImageOptions options = new DisplayImageOptions.Builder().
                    showImageOnLoading(R.drawable.station_image).showImageForEmptyUri(R.drawable.station_image).showImageOnFail(R.drawable.station_image)
                    .cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
                    .cacheOnDisk(true).build();
            ImageLoader.getInstance().displayImage(selectedPodcast.getImageURL(), podcastImageView, options);
            if(dateTextView != null){
                // The date string from PodcastService is shown upper-cased.
                dateTextView.setText(PodcastService.getPodcastFormattedDate(selectedPodcast.getDate()).toUpperCase());
            }
            // Unlike the date and show views, the title view is used without a null check.
            titleTextView.setText(selectedPodcast.getTitle());
            if(showTextView != null){
                showTextView.setText(selectedPodcast.getShow());
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The fields hold the receivers from the latest onResume, which are the ones currently
        // registered. The null checks cover a pause that happens before any resume.
        if(playerStateReceiver != null) {
            getActivity().unregisterReceiver(playerStateReceiver);
        }
        if(playerProgressReceiver != null) {
            getActivity().unregisterReceiver(playerProgressReceiver);
        }
    }

    // Intentionally saves no state
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the instance opened in onAttach. Realm counts references per thread, so each
        // getDefaultInstance call needs exactly one close.
        realm.close();
    }
}
