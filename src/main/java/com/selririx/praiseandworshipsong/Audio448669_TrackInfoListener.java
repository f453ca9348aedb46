/*
 * Fills the activity's track info fields for one item from a lookup result and then opens the
 * track info dialog. Artist, album and year come from the result when there is one. The text is
 * rebuilt, the showing flag is raised and the state reset is called before the dialog opens.
 */
package com.selririx.praiseandworshipsong;

final class Audio448669_TrackInfoListener implements TrackInfoListener
 {
	final Audio448669 owner;
	final AudioItem item;
 
   Audio448669_TrackInfoListener(Audio448669 activity, AudioItem track) {
	this.owner = activity;
	this.item = track;
   }
 
   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
	// The progress dialog is removed before the track info dialog is shown.
	this.owner.removeDialog(Audio448669.DIALOG_GETTING_TRACK_INFO);
	this.owner.clearTrackInfo();
 
	this.owner.trackInfoTitle = this.item.title;
	// Without fetched info, artist, album and year are blank. Title and description always come
	// from the item.
	if (trackInfo != null) {
		this.owner.trackInfoArtist = trackInfo.artist;
		this.owner.trackInfoAlbum = trackInfo.album;
		this.owner.trackInfoYear = trackInfo.year;
	} else {
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
	}
	// The SHOUTcast field is always blank on this path, whatever the result holds.
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	// Runs after every field is assigned, so the text matches this track.
	this.owner.updateTrackInfoText();
 
	this.owner.showingTrackInfo = true;
	// This runs after the fields are set and the text is built, whereas the runnable path calls it
	// before assigning.
	this.owner.resetTrackInfoState();
	this.owner.showDialog(Audio448669.DIALOG_TRACK_INFO);
   }
 }
