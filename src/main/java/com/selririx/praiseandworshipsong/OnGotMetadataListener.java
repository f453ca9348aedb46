/*
 * Single-callback interface that MetadataTask and MetadataFetchTask accept as one of their
 * listener types.
 */
package com.selririx.praiseandworshipsong;

/**
 * Gets a track-info task's result on the main thread.
 */
interface OnGotMetadataListener {
	void onGotMetadata(FetchedTrack track);
}
