package com.selririx.praiseandworshipsong;

final class Audio448638_ShowTrackInfoRunnable
  implements Runnable
{

  Audio448638_ShowTrackInfoRunnable(Audio448638 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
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
    owner.showDialog(2);
  }

  final Audio448638 owner;
  final AudioItem item;
}
