package com.belvodor.lagudidikempotlengkap;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. No track info field changes.
 */
final class Audio568751TrackInfoError implements Runnable {
    final Audio568751 owner;

    Audio568751TrackInfoError(Audio568751 owner) {
        this.owner = owner;
    }

    public final void run() {
	final Audio568751 audioTab = owner;
	audioTab.removeDialog(3);
	Toast.makeText(audioTab, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
