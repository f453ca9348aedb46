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
	this.owner.removeDialog(3);
	// 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
 }
