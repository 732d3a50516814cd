/*
 * Stores the live stream URL in private preferences and builds the media browser lists that a car
 * head unit browses in the multi-station build. Folder lists collect each station's market or
 * genre into a case-insensitive sorted set and send them as browsable items. Station lists send
 * playable items whose media id is the stream URL. Each list builder reads what it needs from
 * Realm before closing it, then hands the filled list to the result.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/**
 * The stream URL that StreamService plays, and the multi-station build's car lists.
 */
public class StationManager {
    private static final String PREFERENCES = "stations";
    private static final String STREAM_URL = "streamUrl";

    public static void saveStreamUrl(String url) {
        preferences().edit().putString(STREAM_URL, url).apply();
    }

    /**
     * The URL saved by saveStreamUrl, else the station's stream_url setting.
     */
    public static String getStreamUrl() {
        return preferences().getString(STREAM_URL, BrandedApplication.getContext().getString(R.string.stream_url));
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void generateAndroidAutoMarketItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        generateAndroidAutoFolderItems(result, mediaItems, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems) {
        generateAndroidAutoFolderItems(result, mediaItems, Station::getGenre);
    }

    /**
     * The favourite stations for FAVORITES_MEDIA_ID, else those of the market or genre named by
     * parentId, by name; each plays its stream URL.
     */
    public static void generateAndroidAutoStationItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, Realm realm, String parentId, List<MediaBrowserCompat.MediaItem> mediaItems, Context context) {
        // parentId must be non-null.
        boolean favorites = parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID);
        for (Station station : realm.where(Station.class).findAll().sort("name", Sort.ASCENDING)) {
            // The conditional operator binds loosest, so for favourites only the flag counts. Any
            // other parentId matches a station whose market or genre equals it exactly, case
            // included.
            if (favorites ? station.isFavorite() : parentId.equals(station.getMarket()) || parentId.equals(station.getGenre())) {
                // Name and URL are copied into the description now because station objects cannot
                // be read once the realm is closed below.
                MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                        .setMediaId(station.getStreamURL()).setTitle(station.getName()).build();
                mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        // The caller's realm is closed here, so the caller must not use it after this call.
        realm.close();
        result.sendResult(mediaItems);
    }

    private static void generateAndroidAutoFolderItems(MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result, List<MediaBrowserCompat.MediaItem> mediaItems, Function<Station, String> folder) {
        Realm realm = Realm.getDefaultInstance();
        // Case-insensitive ordering both sorts the folder names and merges names that differ only
        // in case, keeping the first one seen: Rock and rock give one folder.
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Station station : realm.where(Station.class).findAll()) {
            String name = folder.apply(station);
            // Stations without a market or genre add no folder.
            if (name != null) {
                names.add(name);
            }
        }
        realm.close();
        // Runs after the realm is closed, which is safe because the set holds plain strings.
        for (String name : names) {
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder().setMediaId(name).setTitle(name).build();
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItems);
    }
}
