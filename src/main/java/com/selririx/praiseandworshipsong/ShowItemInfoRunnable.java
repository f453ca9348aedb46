/*
 * When run, closes the track-info progress dialog on an Audio448660 screen and opens its
 * track-info dialog for one item. Only the item's title and description are filled in; artist,
 * album, year and stream status are blanked, so nothing fetched earlier is shown.
 */
package com.selririx.praiseandworshipsong;

final class ShowItemInfoRunnable implements Runnable {
	final Audio448660 activity;
	final AudioItem item;
	
	ShowItemInfoRunnable(Audio448660 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Same as ItemInfoListener without fetched info; here the scroll is reset before the
		// fields are reassigned.
		activity.removeDialog(Audio448660.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfoFetch();
		activity.resetTrackInfoScroll();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The dialog text is built from the fields above, so it must come after they are all
		// assigned and before the dialog is shown.
		activity.setupTrackInfoDialogText();
		activity.showingTrackInfo = true;
		
		activity.showDialog(Audio448660.DIALOG_TRACK_INFO);
	}
}
