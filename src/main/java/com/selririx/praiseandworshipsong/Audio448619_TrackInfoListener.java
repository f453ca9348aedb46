/*
 * TrackInfoListener for one AudioItem: when a result arrives it closes the loading dialog, copies
 * the item's title and description plus any fetched artist, album and year into the activity, and
 * opens the info dialog.
 */
package com.selririx.praiseandworshipsong;

final class Audio448619_TrackInfoListener implements TrackInfoListener
{
	final Audio448619 activity;
	final AudioItem item;

	Audio448619_TrackInfoListener(final Audio448619 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(Audio448619.DIALOG_GETTING_TRACK_INFO);
		this.activity.clearPendingTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// A null TrackInfo is not treated as an error: artist, album and year become empty strings
		// and the dialog still opens with the item's title and description.
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		}
		else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		// showingTrackInfo is set only after every field is assigned, and before the dialog is shown.
		this.activity.showingTrackInfo = true;
		// The scroll position is reset after the views receive their new text, just before the
		// dialog is shown.
		this.activity.resetTrackInfoScroll();
		this.activity.showDialog(Audio448619.DIALOG_TRACK_INFO);
	}
}
