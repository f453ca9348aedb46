/*
 * Shared helpers for the subclasses: open builds a MediaMetadataRetriever on an asset descriptor
 * or a URL, tag reads one key, and release frees the retriever while swallowing its errors. A
 * caller opens, reads its tags, then releases. open releases the retriever itself on failure, so a
 * null result needs no release.
 */
package com.selririx.praiseandworshipsong;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the track-info tasks the screens keep, so that they can cancel the running one. Results
 * reach the listeners in onPostExecute, on the main thread; a cancelled task delivers none.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Gets a file's tags; a tag the file lacks is "".
	 */
	interface TrackInfoCallback {
		void onTrackInfo(String title, String album, String artist, String year);
	}

	/**
	 * Opens a retriever on a file: source is an asset's AssetFileDescriptor, which is closed here,
	 * or a remote file's URL. Null when the file can't be read.
	 */
	static MediaMetadataRetriever open(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				try {
					// An asset sits inside the packaged file, so the read is bounded by the
					// descriptor's start offset and length. The finally closes the descriptor
					// whether or not setDataSource succeeds.
					retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					try {
						afd.close();
					} catch (IOException e) {
					}
				}
			} else {
				// Any other source is cast to String, so passing anything other than a descriptor
				// or a URL string ends in the ClassCastException branch and a null result.
				retriever.setDataSource((String) source, new HashMap<String, String>());
			}
			return retriever;
		} catch (RuntimeException e) {
			release(retriever);
			return null;
		}
	}

	/**
	 * The tag's value, "" when the file has none.
	 */
	static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (Exception e) {
			// release() is declared to throw IOException from API 29 on.
		}
	}
}
