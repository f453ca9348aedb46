package com.selririx.praiseandworshipsong;

/**
 * Gets a file's tags on the main thread; null when the file could not be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
