/*
 * Immutable holder of one stats reading for a stream; the counts are read as fields, and the title
 * only through getTitle.
 */
package com.selririx.praiseandworshipsong;

/**
 * A live stream's server stats, as SHOUTcast's "/7.html" gives them: current listeners, stream
 * status, peak, max and unique listeners, bitrate and song title.
 */
final class FetchedTrack {

	/**
	 * All counts are zero, so its status also reads as offline, and its title is the empty string.
	 */
	private static final FetchedTrack EMPTY = new FetchedTrack(0, 0, 0, 0, 0, 0, "");

	final int currentListeners;
	/** 0 when the stream is offline. */
	final int status;
	final int peakListeners;
	final int maxListeners;
	final int uniqueListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String title;

	FetchedTrack(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String title) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The one result that stands for "no stats"; it is compared by reference.
	 */
	static FetchedTrack empty() {
		return EMPTY;
	}

	/**
	 * The current song title, never null.
	 */
	String getTitle() {
		return title;
	}
}
