package com.selririx.praiseandworshipsong;

final class Audio448638_TrackInfoListener implements TrackInfoListener
{

  Audio448638_TrackInfoListener(Audio448638 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    owner.removeDialog(3);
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
    owner.showDialog(2);
  }

  final Audio448638 owner;
  final AudioItem item;
}
