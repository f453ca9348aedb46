package com.selririx.praiseandworshipsong;

import android.media.MediaMetadataRetriever;

/**
 * Reads a file's tags. Source: an asset's AssetFileDescriptor, which is closed (for an
 * UrlMetadataTask, a remote file's URL). When the file can't be read, a TrackInfoCallback gets
 * empty tags and a TrackInfoListener null.
 */
class AssetMetadataTask<Source> extends TrackInfoTask<Source, String[]> {

	private final TrackInfoCallback callback;
	private final TrackInfoListener listener;

	AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
		this.listener = null;
	}

	AssetMetadataTask(TrackInfoListener listener) {
		this.callback = null;
		this.listener = listener;
	}

	/**
	 * Title, album, artist, year; null when the file can't be read.
	 */
	@Override
	protected String[] doInBackground(Source... sources) {
		MediaMetadataRetriever retriever = open(sources[0]);
		if (retriever == null) {
			return null;
		}
		try {
			return new String[] { tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR) };
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(String[] tags) {
		if (listener != null) {
			listener.onTrackInfo(tags != null ? new TrackInfo(tags[2], tags[1], tags[3]) : null);
		} else if (tags != null) {
			callback.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
		} else {
			callback.onTrackInfo("", "", "", "");
		}
	}
}
