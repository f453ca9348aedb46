/*
 * Single-method callback; an implementation receives the item, the fetched track and the failed
 * URL together in one call.
 */
package com.selririx.praiseandworshipsong;

/**
 * Gets a track-info task's result on the main thread. The tasks don't know the item, so item is
 * null; badUrl is the stream URL that gave no stats, else null.
 */
interface TrackInfoTaskListener {
	void onTrackInfoReady(AudioItem item, FetchedTrack track, String badUrl);
}
