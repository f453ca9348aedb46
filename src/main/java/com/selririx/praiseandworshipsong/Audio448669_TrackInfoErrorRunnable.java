/*
 * Reports a failed track info lookup: when run, it closes the activity's progress dialog and shows
 * a long toast.
 */
package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class Audio448669_TrackInfoErrorRunnable implements Runnable
 {
 	final Audio448669 owner;
  Audio448669_TrackInfoErrorRunnable(Audio448669 activity) {
	this.owner = activity;
  }
 
  @Override
  public final void run()
  {
	this.owner.removeDialog(Audio448669.DIALOG_GETTING_TRACK_INFO);
	// The progress dialog is removed first.
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
 }
