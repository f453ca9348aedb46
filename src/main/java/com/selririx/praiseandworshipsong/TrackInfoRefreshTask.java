/*
 * Replaces the activity's track info with the item's own title and description, blanks every other
 * info field, and shows the track info dialog in place of the progress dialog.
 */
package com.selririx.praiseandworshipsong;

final class TrackInfoRefreshTask implements Runnable {
    final Audio448633 owner;
    final AudioItem item;

    TrackInfoRefreshTask(Audio448633 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
		owner.removeDialog(Audio448633.DIALOG_GETTING_TRACK_INFO);
	    owner.clearTrackInfo();
    	owner.clearWorkingDialog();
    	owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Formatting runs after every field is assigned, so the dialog shows the new values.
        owner.formatTrackInfo();
        // Mark the track info as showing.
        owner.showingTrackInfo = true;
    	owner.showDialog(Audio448633.DIALOG_TRACK_INFO);
    }
}
