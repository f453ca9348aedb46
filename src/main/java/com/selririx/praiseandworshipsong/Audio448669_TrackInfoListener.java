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
	// Dialog 3 is removed before dialog 2 is shown.
	this.owner.removeDialog(3);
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
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	// Runs after every field is assigned, so the text matches this track.
	this.owner.updateTrackInfoText();
 
	this.owner.showingTrackInfo = true;
	this.owner.resetTrackInfoState();
	this.owner.showDialog(2);
   }
 }
