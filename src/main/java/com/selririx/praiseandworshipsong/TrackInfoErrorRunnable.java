package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio448642 owner;

    TrackInfoErrorRunnable(Audio448642 owner){
        this.owner = owner;
    }

    @Override
    public final void run(){
        // Only the progress dialog is removed. The track info fields keep their earlier values.
        owner.removeDialog(Audio448642.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
