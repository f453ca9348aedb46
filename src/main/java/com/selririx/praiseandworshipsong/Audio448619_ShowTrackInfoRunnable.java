/*
 * Runnable that swaps the loading dialog for the track info dialog for one AudioItem, using only
 * its title and description and blanking the artist, album, year and trackInfoShoutcast fields.
 */
package com.selririx.praiseandworshipsong;

final class Audio448619_ShowTrackInfoRunnable implements Runnable
{
	final Audio448619 activity;
	final AudioItem item;

	Audio448619_ShowTrackInfoRunnable(final Audio448619 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// The loading dialog and pending state are cleared before the fields are reset and the
		// views refreshed, so the info dialog opens showing this item's values.
		this.activity.removeDialog(Audio448619.DIALOG_GETTING_TRACK_INFO);
		this.activity.clearPendingTrackInfo();
		this.activity.resetTrackInfoScroll();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio448619.DIALOG_TRACK_INFO);
	}
}
