/*
 * doInBackground points a MediaMetadataRetriever at the URL, reads the metadata through
 * TrackInfoTask.readTrackInfo and releases the retriever in finally on every path. onPostExecute
 * then hands the result to the listener.
 */
package com.belvodor.lagudidikempotlengkap;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a web track's title, artist, album and year from its URL. The listener gets the TrackInfo,
 * or null when nothing could be read.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public UrlTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The overload with a header map is the one for network sources; the empty map adds no
            // request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs after the return value has been computed, so the retriever is released on both
            // the success and the failure paths.
            release(retriever);
        }
    }

    // Runs on the main thread, and only when the task was not cancelled.
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // With no listener the result is simply dropped.
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
