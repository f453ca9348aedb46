/*
 * Handles a failed track-info lookup for the activity: removes its progress dialog and shows a
 * long toast with the failure message.
 */
package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class ItemInfoErrorRunnable implements Runnable {
	final Audio448660 activity;
	ItemInfoErrorRunnable(Audio448660 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Toast needs a looper thread, so post this runnable to the UI thread.
		activity.removeDialog(Audio448660.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(
    		activity, 
    		R.string.unable_to_get_track_info, 
    		Toast.LENGTH_LONG
    	).show();
	}
}
