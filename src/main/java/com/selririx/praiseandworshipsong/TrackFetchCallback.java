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
    public final void onFetched(FetchedTrack t) {
        owner.handleFetchedTrack(item, t);
    }

    /**
     * Keeps the given response when fetching failed with result code -3 or -1.
     */
    @Override
    public final void onFetchFailed(String server, int exitValue) {
    	// Other exit values are ignored and leave lastBadHtml unchanged.
    	switch (exitValue) {
        case -3:
        case -1:
	    	owner.lastBadHtml = server;
	        break;
    	}
    }
}
