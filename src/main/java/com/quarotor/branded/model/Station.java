/*
 * Realm model of a station. Its market and genre name the folders of the car lists, and its stream
 * URL becomes the media id of its playable item. Either folder field may be null.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A station of the multi-station build.
 */
public class Station extends RealmObject {
    private String name;
    private String market;
    private String genre;
    private String streamURL;
    private boolean favorite;

    /**
     * Needed by Realm to create instances.
     */
    public Station() {
    }

    public Station(String name, String market, String genre, String streamURL, boolean favorite) {
        this.name = name;
        this.market = market;
        this.genre = genre;
        this.streamURL = streamURL;
        this.favorite = favorite;
    }

    public String getName() {
        return name;
    }

    public String getMarket() {
        return market;
    }

    public String getGenre() {
        return genre;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
