package com.selririx.praiseandworshipsong;

import android.widget.Toast;

/**
 * Removes the progress dialog and shows a long toast; no track info fields change.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audio448633 owner;

    TrackInfoFailureRunnable(Audio448633 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio448633.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
