/*
 * Fixes the task's parameter type to String and passes either callback kind straight to the
 * superclass constructor.
 */
package com.selririx.praiseandworshipsong;

/**
 * An AssetMetadataTask for a remote file, given by its URL.
 */
final class UrlMetadataTask extends AssetMetadataTask<String> {

	UrlMetadataTask(TrackInfoCallback callback) {
		super(callback);
	}

	UrlMetadataTask(TrackInfoListener listener) {
		super(listener);
	}
}
