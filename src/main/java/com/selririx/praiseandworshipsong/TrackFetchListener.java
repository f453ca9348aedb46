package com.selririx.praiseandworshipsong;

/**
 * Keeps the page from fetch errors NOT_STATS_PAGE and NO_PAGE on the owner. Other error codes are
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
    public final void onFetched(FetchedTrack item){
        // The parameter shadows the field, so this.item is the AudioItem and item is the fetched
        // track.
        owner.handleTrackInfo(this.item, item);
    }

    @Override
    public final void onFetchFailed(String html, int errorCode){
        if (errorCode == MetadataTask.NO_PAGE || errorCode == MetadataTask.NOT_STATS_PAGE){
            owner.lastBadHtml = html;
        }
    }
}
