/*
 * Holder of three final tag strings, which TrackTagsCallback copies into a screen's track-info
 * fields.
 */
package com.selririx.praiseandworshipsong;

/**
 * A file's tags. A tag the file lacks is "".
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
