/*
 * Shows the podcast player dialog tagged podcastPlayer only on a fresh start, since after
 * recreation the fragment manager restores the existing dialog.
 */
package com.quarotor.branded;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The launcher: shows the podcast player dialog.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            new PodcastPlayerFragment().show(getSupportFragmentManager(), "podcastPlayer");
        }
    }
}
