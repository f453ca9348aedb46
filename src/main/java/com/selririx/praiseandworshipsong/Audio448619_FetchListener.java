/*
 * MetadataTask callback bound to one Audio448619 and one AudioItem: a successful fetch is shown as
 * track info for that item, and certain failures record the URL on the activity.
 */
package com.selririx.praiseandworshipsong;

final class Audio448619_FetchListener implements MetadataTask.FetchListener
{
	final Audio448619 activity;
	final AudioItem item;

	Audio448619_FetchListener(final Audio448619 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(final FetchedTrack fetchedTrack) {
		this.activity.showTrackInfo(this.item, fetchedTrack, null);
	}

	@Override
	public final void onFetchFailed(final String url, final int code) {
		// Only NO_PAGE and NOT_STATS_PAGE store the URL; all other results are ignored.
		if (code == MetadataTask.NO_PAGE || code == MetadataTask.NOT_STATS_PAGE) {
			this.activity.lastBadUrl = url;
		}
	}
}
