/*
 * An async task: doInBackground opens the descriptor's byte range with MediaMetadataRetriever and
 * passes it to the shared readTrackInfo, and onPostExecute delivers the result to the listener.
 * The retriever is released and the descriptor closed on every outcome, so the caller must not
 * reuse the descriptor after execute.
 */
package com.belvodor.lagudidikempotlengkap;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads a bundled track's title, artist, album and year from its AssetFileDescriptor, which the
 * task closes when done. The listener gets the TrackInfo, or null when nothing could be read.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is used, so execute must be given at least one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // Offset and length are needed because an asset descriptor can point into the packed
            // APK rather than at a whole file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTrackInfo(retriever);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            release(retriever);

            try {
                afd.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // Runs on the main thread, and only when the task was not cancelled.
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener != null) {
            listener.onTrackInfo(trackInfo);
        }
    }
}
