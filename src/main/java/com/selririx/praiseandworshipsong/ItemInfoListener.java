/*
 * Takes the result of a track-info lookup for one AudioItem, fills the activity's track-info
 * fields and then opens the info dialog.
 */
package com.selririx.praiseandworshipsong;

final class ItemInfoListener implements TrackInfoListener {
	final Audio448660 activity;
	final AudioItem item;
	ItemInfoListener(Audio448660 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The progress dialog is removed first. With a null trackInfo the artist, album and year are blanked,
		// so nothing carries over from an earlier track.
		activity.removeDialog(Audio448660.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfoFetch();
		// Title and description always come from the item, never from trackInfo.
		activity.trackInfoTitle = item.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always emptied, since this lookup carries no stream stats.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.setupTrackInfoDialogText();
		// The text is built before the flag is set, and the dialog opens last, after the scroll is
		// reset.
		activity.showingTrackInfo = true;
		
		activity.resetTrackInfoScroll();
		activity.showDialog(Audio448660.DIALOG_TRACK_INFO);
	}
}
