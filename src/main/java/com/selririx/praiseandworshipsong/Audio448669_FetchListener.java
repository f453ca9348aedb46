/*
 * Passes the result of a metadata fetch for one track back to the owning activity. A fetched track
 * is shown as track info. A failure of the two page-related kinds records its URL on the activity.
 */
package com.selririx.praiseandworshipsong;

final class Audio448669_FetchListener implements MetadataTask.FetchListener {
	final Audio448669 owner;
	final AudioItem item;

	Audio448669_FetchListener(Audio448669 activity, AudioItem track) {
		this.owner = activity;
		this.item = track;
	}
	
	@Override
	public final void onFetched(FetchedTrack fetchedTrack) {
		this.owner.showTrackInfo(this.item, fetchedTrack);
	}

	@Override
	public final void onFetchFailed(String url, int code) {
		// Only NO_PAGE and NOT_STATS_PAGE record the URL. Any other error code is dropped.
		if ((code != MetadataTask.NO_PAGE) && (code != MetadataTask.NOT_STATS_PAGE))
			return;
		this.owner.lastBadUrl = url;
	}
}
