package com.belvodor.lagudidikempotlengkap;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows a long toast. No track info field changes.
 */
final class Audio568753TrackInfoError implements Runnable {
    final Audio568753 owner;

    Audio568753TrackInfoError(Audio568753 owner) {
        this.owner = owner;
    }

    public final void run() {
	owner.removeDialog(Audio568753.TRACK_INFO_PROGRESS_DIALOG_ID);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
