package com.selririx.praiseandworshipsong;

final class Audio448619_FetchListener implements MetadataTask.FetchListener
{
	final Audio448619 audio;
	final AudioItem item;

	Audio448619_FetchListener(final Audio448619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onFetched(final FetchedTrack fetchedTrack) {
		this.audio.showTrackInfo(this.item, fetchedTrack, null);
	}

	@Override
	public final void onFetchFailed(final String s, final int n) {
		// Only NO_PAGE and NOT_STATS_PAGE store the URL; all other results are ignored.
		if (n == MetadataTask.NO_PAGE || n == MetadataTask.NOT_STATS_PAGE) {
			this.audio.lastHtml = s;
		}
	}
}
