/*
 * Handles the result of a stats fetch for one item. A fetched track goes to the activity's
 * showTrackInfo together with the item given at construction. The two page failure codes leave the
 * URL in lastBadUrl.
 */
package com.selririx.praiseandworshipsong;

final class Audio448638_FetchListener implements MetadataTask.FetchListener
{
  
  Audio448638_FetchListener(Audio448638 activity, AudioItem audioitem)
  {
    owner = activity;
    item = audioitem;
  }

  @Override
  public final void onFetchFailed(String url, int code)
  {
    // Only NO_PAGE and NOT_STATS_PAGE record the URL in lastBadUrl. Every other code is ignored.
    if (code == MetadataTask.NO_PAGE || code == MetadataTask.NOT_STATS_PAGE)
    {
      owner.lastBadUrl = url;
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
