package com.belvodor.lagudidikempotlengkap;

/**
 * Used when no lookup result exists. It shows the track info dialog with only the item's title
 * and description, and all other fields empty.
 */
final class Audio568751TrackInfoFallback implements Runnable {
    final Audio568751 owner;
    final AudioItem item;

    Audio568751TrackInfoFallback(Audio568751 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
	owner.removeDialog(Audio568751.DIALOG_GETTING_TRACK_INFO);
	owner.unregisterTrackContextMenu();
	// Unlike the callback, this registers the menu again before the fields are filled.
	owner.registerTrackContextMenu();
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	owner.initializeShoutcast();
	owner.showingTrackInfo = true;
	owner.showDialog(Audio568751.DIALOG_TRACK_INFO);
    }
}
