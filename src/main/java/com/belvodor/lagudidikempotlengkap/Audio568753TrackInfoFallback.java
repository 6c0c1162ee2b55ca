package com.belvodor.lagudidikempotlengkap;

/**
 * Used when no lookup result exists. It shows the track info dialog with only the item's title
 * and description, and all other fields empty.
 */
final class Audio568753TrackInfoFallback implements Runnable {
    final Audio568753 owner;
    final AudioItem item;

    Audio568753TrackInfoFallback(Audio568753 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
	owner.removeDialog(Audio568753.TRACK_INFO_PROGRESS_DIALOG_ID);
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
	owner.showDialog(Audio568753.TRACK_INFO_DIALOG_ID);
    }
}
