package com.belvodor.lagudidikempotlengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info field changes.
 */
final class Audio568753TrackInfoError implements Runnable {
    final Audio568753 owner;

    Audio568753TrackInfoError(Audio568753 owner) {
        this.owner = owner;
    }

    public final void run() {
	final Audio568753 audioTab = owner;
	audioTab.removeDialog(3);
	Toast.makeText(audioTab, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
