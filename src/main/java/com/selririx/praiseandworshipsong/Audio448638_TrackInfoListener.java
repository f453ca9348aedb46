/*
 * Turns a track-info result for one item into the activity's info dialog, which replaces the
 * progress dialog. A null result still opens the dialog, showing the item's own title and
 * description.
 */
package com.selririx.praiseandworshipsong;

final class Audio448638_TrackInfoListener implements TrackInfoListener
{

  Audio448638_TrackInfoListener(Audio448638 activity, AudioItem audioitem)
  {
    owner = activity;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // The progress dialog and the pending request go first, so the progress dialog is no longer
    // shown when the info dialog opens.
    owner.removeDialog(Audio448638.DIALOG_TRACK_INFO_PROGRESS);
    owner.clearPendingTrackInfo();
    owner.trackInfoTitle = item.title;
    // With no track info, artist, album and year are cleared rather than keeping the previous
    // track's values.
    if (trackinfo != null)
    {
      owner.trackInfoArtist = trackinfo.artist;
      owner.trackInfoAlbum = trackinfo.album;
      owner.trackInfoYear = trackinfo.year;
    } else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // Always cleared. Title and description come from the item, not from the fetched info.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.hideTrackInfoProgress();
    // Opened last, after the fields, views and flag are set, so the dialog shows this item rather
    // than the previous one.
    owner.showDialog(Audio448638.DIALOG_TRACK_INFO);
  }

  final Audio448638 owner;
  final AudioItem item;
}
