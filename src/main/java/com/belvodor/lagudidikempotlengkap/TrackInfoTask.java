/*
 * An AsyncTask with no progress type that adds static helpers for subclasses. A subclass sets the
 * data source on a MediaMetadataRetriever in doInBackground, calls readTrackInfo, and calls
 * release in a finally block, so the retriever is freed on every path.
 */
package com.belvodor.lagudidikempotlengkap;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track info look-ups that the screens hold while the "getting track info"
 * dialog shows, and cancel with cancel(true) when it is cancelled or the screen goes. A cancelled
 * task hands nothing to its listener.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    // Reads title, artist, album and year from a retriever whose data source is set. Missing keys
    // become empty strings; null when all four are empty.
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        // Each value passes through extract, which trims it, so a value of only whitespace counts
        // as empty.
        String title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);

        // Metadata with all four fields empty is reported as null, so the listener sees the same
        // result as for a failed read.
        if (title.isEmpty() && artist.isEmpty() && album.isEmpty() && year.isEmpty()) {
            return null;
        }

        return new TrackInfo(title, artist, album, year);
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata gives null for a key the file lacks, and that becomes an empty string
        // here.
        return (value != null) ? value.trim() : "";
    }

    // Frees the retriever's native side; a failure here changes nothing for the result.
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
