package com.selririx.praiseandworshipsong;

/**
 * Keeps the URL from fetch errors NOT_STATS_PAGE and NO_PAGE on the owner. Other error codes are
 * ignored.
 */
final class TrackFetchListener implements MetadataTask.FetchListener {
    final Audio448642 owner;
    final AudioItem item;

    TrackFetchListener(Audio448642 owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchedTrack track){
        owner.handleTrackInfo(item, track);
    }

    @Override
    public final void onFetchFailed(String url, int errorCode){
        if (errorCode == MetadataTask.NO_PAGE || errorCode == MetadataTask.NOT_STATS_PAGE){
            owner.lastBadUrl = url;
        }
    }
}
