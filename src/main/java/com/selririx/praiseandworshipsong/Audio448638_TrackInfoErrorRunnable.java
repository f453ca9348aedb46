package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class Audio448638_TrackInfoErrorRunnable
  implements Runnable
{

  Audio448638_TrackInfoErrorRunnable(Audio448638 audio)
  {
    owner = audio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio448638 owner;
}
