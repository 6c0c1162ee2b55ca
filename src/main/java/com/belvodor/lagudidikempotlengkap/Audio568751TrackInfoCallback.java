/*
 * Shows a track info result for one item on the owner. Artist, album and year come from the
 * result, or are empty strings when it is null. The shoutcast field is always cleared. The track
 * context menu is unregistered before the fields change and registered again after
 * showingTrackInfo is set.
 */
package com.belvodor.lagudidikempotlengkap;

/**
 * Fills the owner's track info fields from a lookup result, then replaces the progress dialog
 * with the track info dialog.
 */
final class Audio568751TrackInfoCallback implements TrackInfoListener {
    final Audio568751 owner;
    final AudioItem item;

    Audio568751TrackInfoCallback(Audio568751 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
	owner.removeDialog(Audio568751.DIALOG_GETTING_TRACK_INFO);
	owner.unregisterTrackContextMenu();
	owner.trackInfoTitle = item.title;
	// A null result still opens the dialog; only the three lookup fields stay empty.
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.initializeShoutcast();
	owner.showingTrackInfo = true;
	owner.registerTrackContextMenu();
	owner.showDialog(Audio568751.DIALOG_TRACK_INFO);
    }
}
