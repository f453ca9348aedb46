package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class Audio448619_TrackInfoErrorRunnable implements Runnable
{
	final Audio448619 audio;

	Audio448619_TrackInfoErrorRunnable(final Audio448619 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio448619.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
