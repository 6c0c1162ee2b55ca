package com.belvodor.lagudidikempotlengkap;

/**
 * Passes a loaded track for one item to its owner. Errors only store the stream's url and report
 * nothing else.
 */
final class Audio568753PlaylistCallback implements ShoutcastInfoTask.Listener {
    final Audio568753 owner;
    final AudioItem item;

    Audio568753PlaylistCallback(Audio568753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(StreamInfo track) {
        owner.onTrackLoaded(item, track);
    }

    @Override
    public final void onError(String url, int code) {
	// Only ERROR_PARSE and ERROR_FETCH keep the url
	if ((code == ShoutcastInfoTask.ERROR_PARSE) || (code == ShoutcastInfoTask.ERROR_FETCH)) {
	    owner.lastBadUrl = url;
	}
    }
}
