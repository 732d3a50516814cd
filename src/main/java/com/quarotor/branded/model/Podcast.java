/*
 * Realm model of one episode, usable wherever the player expects a GenericPodcast. podcastURL is
 * the key the app looks podcasts up by and the key saved progress is stored under. podcastId is
 * the media id used in car lists.
 */
package com.quarotor.branded.model;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A stored podcast episode; playlistId names the PodcastPlaylist that it belongs to.
 */
public class Podcast extends RealmObject implements GenericPodcast {
    private String podcastId;
    private String podcastURL;
    private String playlistId;
    private String title;
    private String show;
    private Date date;
    private String imageURL;

    /**
     * Realm needs this no-argument constructor to build instances from stored rows.
     */
    public Podcast() {
    }

    public Podcast(String podcastId, String podcastURL, String playlistId, String title, String show, Date date, String imageURL) {
        this.podcastId = podcastId;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
        this.title = title;
        this.show = show;
        this.date = date;
        this.imageURL = imageURL;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getShow() {
        return show;
    }

    @Override
    public Date getDate() {
        return date;
    }

    @Override
    public String getImageURL() {
        return imageURL;
    }
}
