package com.quarotor.branded.model;

import io.realm.RealmObject;

/**
 * A stored podcast playlist; its podcasts name it by id.
 */
public class PodcastPlaylist extends RealmObject {
    private String id;
    private String title;

    public PodcastPlaylist() {
    }

    public PodcastPlaylist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
