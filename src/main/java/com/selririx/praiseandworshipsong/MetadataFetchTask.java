/*
 * Narrows AssetInfoTask to String params and hands whichever listener type it receives straight to
 * the matching superclass constructor.
 */
package com.selririx.praiseandworshipsong;

/**
 * An AssetInfoTask for a remote file, given by its URL.
 */
final class MetadataFetchTask extends AssetInfoTask<String> {

	MetadataFetchTask(TrackInfoTaskListener listener) {
		super(listener);
	}

	MetadataFetchTask(OnGotMetadataListener listener) {
		super(listener);
	}

	MetadataFetchTask(Listener listener) {
		super(listener);
	}
}
