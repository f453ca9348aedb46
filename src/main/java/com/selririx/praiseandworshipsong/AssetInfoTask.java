package com.selririx.praiseandworshipsong;

import android.media.MediaMetadataRetriever;

/**
 * Reads a file's song title and bitrate into a FetchedTrack; a file that could be read counts as
 * online, with no listeners. Source: an asset's AssetFileDescriptor, which is closed (for a
 * MetadataFetchTask, a remote file's URL). A file that can't be read gives FetchedTrack.empty().
 */
class AssetInfoTask<Source> extends TrackInfoTask<Source, FetchedTrack> {

	interface Listener {
		void onAssetInfoPreExecute(AssetInfoTask<?> task);

		void onAssetInfoPostExecute(AssetInfoTask<?> task, FetchedTrack track);

		void onAssetInfoCancelled(AssetInfoTask<?> task);
	}

	private final Object listener;

	AssetInfoTask(TrackInfoTaskListener listener) {
		this.listener = listener;
	}

	AssetInfoTask(OnGotMetadataListener listener) {
		this.listener = listener;
	}

	AssetInfoTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener instanceof Listener) {
			((Listener) listener).onAssetInfoPreExecute(this);
		}
	}

	@Override
	protected FetchedTrack doInBackground(Source... sources) {
		MediaMetadataRetriever retriever = open(sources[0]);
		if (retriever == null) {
			return FetchedTrack.empty();
		}
		try {
			String bitrate = tag(retriever, MediaMetadataRetriever.METADATA_KEY_BITRATE);
			return new FetchedTrack(0, 1, 0, 0, 0, bitrate.length() > 0 ? Integer.parseInt(bitrate) / 1000 : 0,
					tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE));
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(FetchedTrack track) {
		if (listener instanceof TrackInfoTaskListener) {
			((TrackInfoTaskListener) listener).onTrackInfoReady(null, track, null);
		} else if (listener instanceof OnGotMetadataListener) {
			((OnGotMetadataListener) listener).onGotMetadata(track);
		} else {
			((Listener) listener).onAssetInfoPostExecute(this, track);
		}
	}

	@Override
	protected void onCancelled() {
		if (listener instanceof Listener) {
			((Listener) listener).onAssetInfoCancelled(this);
		}
	}
}
