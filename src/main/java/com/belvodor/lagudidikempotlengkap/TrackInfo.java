/*
 * An immutable value class: the constructor stores the four strings as given and checks none of
 * them, so the no-null rule depends on callers such as TrackInfoTask.readTrackInfo.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * The details read from a track's metadata for the track info dialog. A field the file does not
 * have is an empty string, never null.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
