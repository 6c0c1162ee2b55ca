package com.belvodor.lagudidikempotlengkap;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast. No track info field changes.
 */
final class Audio568751TrackInfoError implements Runnable {
    final Audio568751 owner;

    Audio568751TrackInfoError(Audio568751 owner) {
        this.owner = owner;
    }

    public final void run() {
	owner.removeDialog(Audio568751.DIALOG_GETTING_TRACK_INFO);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
