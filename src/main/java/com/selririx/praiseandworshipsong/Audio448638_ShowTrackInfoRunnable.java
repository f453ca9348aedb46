/*
 * Opens the activity's info dialog for one item using only the item's title and description. The
 * other fields are blanked. The progress dialog and the pending request are cleared first, and the
 * views are updated before the dialog opens.
 */
package com.selririx.praiseandworshipsong;

final class Audio448638_ShowTrackInfoRunnable
  implements Runnable
{

  Audio448638_ShowTrackInfoRunnable(Audio448638 activity, AudioItem audioitem)
  {
    owner = activity;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(Audio448638.DIALOG_TRACK_INFO_PROGRESS);
    owner.clearPendingTrackInfo();
    owner.hideTrackInfoProgress();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(Audio448638.DIALOG_TRACK_INFO);
  }

  final Audio448638 owner;
  final AudioItem item;
}
