/*
 * A single callback implemented by the screens; UrlTrackInfoTask calls it from onPostExecute.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * Receives the result of an asset or URL track info look-up on the main thread. The result is null
 * when nothing could be read from the track.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
