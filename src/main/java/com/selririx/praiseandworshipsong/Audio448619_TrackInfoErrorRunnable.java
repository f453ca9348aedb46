/*
 * Runnable that dismisses the loading dialog on the given activity and shows a long toast saying
 * track info could not be obtained.
 */
package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class Audio448619_TrackInfoErrorRunnable implements Runnable
{
	final Audio448619 activity;

	Audio448619_TrackInfoErrorRunnable(final Audio448619 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(Audio448619.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
