package com.selririx.praiseandworshipsong;

/**
 * Returns fetch results for the AudioItem fixed at construction to the owning activity.
 */
final class TrackFetchCallback implements MetadataTask.FetchListener {
    final Audio448633 owner;
    final AudioItem item;

    TrackFetchCallback(Audio448633 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onFetched(FetchedTrack track) {
        owner.handleFetchedTrack(item, track);
    }

    /**
     * Keeps the URL when fetching failed with NO_PAGE or NOT_STATS_PAGE.
     */
    @Override
    public final void onFetchFailed(String url, int code) {
    	// Other codes are ignored and leave lastBadUrl unchanged.
    	switch (code) {
        case MetadataTask.NO_PAGE:
        case MetadataTask.NOT_STATS_PAGE:
	    	owner.lastBadUrl = url;
	        break;
    	}
    }
}
