package com.belvodor.lagudidikempotlengkap;

/**
 * Used when no lookup result exists. It shows dialog 2 with only the item's title and description,
 * and all other fields empty.
 */
final class Audio568751TrackInfoFallback implements Runnable {
    final Audio568751 owner;
    final AudioItem item;

    Audio568751TrackInfoFallback(Audio568751 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    public final void run() {
	final Audio568751 audioTab = owner;
	audioTab.removeDialog(3);
	audioTab.unregisterTrackContextMenu();
	// Unlike the callback, this registers the menu again before the fields are filled.
	audioTab.registerTrackContextMenu();
	audioTab.trackInfoTitle = item.title;
	audioTab.trackInfoArtist = "";
	audioTab.trackInfoAlbum = "";
	audioTab.trackInfoYear = "";
	audioTab.trackInfoShoutcast = "";
	audioTab.trackInfoDescription = item.description;
	audioTab.initializeShoutcast();
	audioTab.showingTrackInfo = true;
	audioTab.showDialog(2);
    }
}
