/*
 * Kept for one Audio448633 screen and one item. When the tag fetch reports, it writes the item's
 * title and description and any fetched tags into the screen's track-info fields, formats them
 * with formatTrackInfo, marks the info as showing and opens the track-info dialog. The screen's
 * dialog code reads these fields, so every field is written before formatting and showing.
 */
package com.selririx.praiseandworshipsong;

final class TrackTagsCallback implements TrackInfoListener {
    final Audio448633 owner;
    final AudioItem item;

    TrackTagsCallback(Audio448633 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    /**
     * Shows the track info dialog, using the fetched info if there is any.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
		// Removes the progress dialog and clears old fields first, so no values from an earlier track remain.
		// Null info gives an empty artist, album and year.
		owner.removeDialog(Audio448633.DIALOG_GETTING_TRACK_INFO);
	    owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always blank here, whatever was fetched.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.formatTrackInfo();
        // Mark the track info as showing.
        owner.showingTrackInfo = true;
        owner.clearWorkingDialog();
	    owner.showDialog(Audio448633.DIALOG_TRACK_INFO);
	}
}
