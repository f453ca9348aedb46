/*
 * Ends a track-info request that produced nothing. The progress dialog goes, and a long toast
 * reports that no info could be got.
 */
package com.selririx.praiseandworshipsong;

import android.widget.Toast;

final class Audio448638_TrackInfoErrorRunnable
  implements Runnable
{

  Audio448638_TrackInfoErrorRunnable(Audio448638 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio448638.DIALOG_TRACK_INFO_PROGRESS);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  final Audio448638 owner;
}
