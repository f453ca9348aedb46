package com.selririx.praiseandworshipsong;

final class Audio448638_FetchListener implements MetadataTask.FetchListener
{
  
  Audio448638_FetchListener(Audio448638 audio, AudioItem audioitem)
  {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onFetchFailed(String s, int i)
  {
    // Only error codes -3 and -1 record the URL in lastBadUrl. Every other code is ignored.
    if (i == -3 || i == -1)
    {
      owner.lastBadUrl = s;
      return;
    }
  }

  @Override
  public final void onFetched(FetchedTrack fetchedtrack)
  {
    owner.showTrackInfo(item, fetchedtrack);
  }

  final Audio448638 owner;
  final AudioItem item;
}
