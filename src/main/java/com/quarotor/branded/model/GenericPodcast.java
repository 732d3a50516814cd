package com.quarotor.branded.model;

import java.util.Date;

/**
 * What the player shows of a podcast episode.
 */
public interface GenericPodcast {
    String getTitle();

    String getShow();

    Date getDate();

    String getImageURL();
}
