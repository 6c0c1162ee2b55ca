package com.belvodor.lagudidikempotlengkap;

/**
 * Fills the owner's track info fields from a lookup result, then replaces dialog 3 with dialog 2.
 */
final class Audio568753TrackInfoCallback implements TrackInfoListener {
    final Audio568753 owner;
    final AudioItem item;

    Audio568753TrackInfoCallback(Audio568753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	final Audio568753 audioTab = owner;
	audioTab.removeDialog(3);
	audioTab.unregisterTrackContextMenu();
	audioTab.trackInfoTitle = item.title;
	// A null result leaves artist, album and year as empty strings, never null.
	if (trackInfo != null) {
	    audioTab.trackInfoArtist = trackInfo.artist;
	    audioTab.trackInfoAlbum = trackInfo.album;
	    audioTab.trackInfoYear = trackInfo.year;
	} else {
	    audioTab.trackInfoArtist = "";
	    audioTab.trackInfoAlbum = "";
	    audioTab.trackInfoYear = "";
	}
	audioTab.trackInfoShoutcast = "";
	audioTab.trackInfoDescription = item.description;
	audioTab.initializeShoutcast();
	audioTab.showingTrackInfo = true;
	audioTab.registerTrackContextMenu();
	audioTab.showDialog(2);
    }
}
