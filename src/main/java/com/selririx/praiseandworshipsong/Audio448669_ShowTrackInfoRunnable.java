/*
 * Shows the track info dialog using only what the item itself carries, its title and description,
 * after dismissing the progress dialog. When run, it writes the activity's track info fields, has
 * it rebuild the text, raises the showing flag and opens the dialog.
 */
package com.selririx.praiseandworshipsong;

final class Audio448669_ShowTrackInfoRunnable implements Runnable
 {
 	final Audio448669 owner;
	final AudioItem item;
 
  Audio448669_ShowTrackInfoRunnable(Audio448669 activity, AudioItem track) {
	this.owner = activity;
	this.item = track;
  }
 
  @Override
  public final void run()
  {
	// Same display as the fetched-info path, but with blank artist, album and year.
	// resetTrackInfoState runs before the fields are set here.
	this.owner.removeDialog(Audio448669.DIALOG_GETTING_TRACK_INFO);
	this.owner.clearTrackInfo();
	this.owner.resetTrackInfoState();
 
	this.owner.trackInfoTitle = this.item.title;
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	// The SHOUTcast field is blanked as well, so nothing left from an earlier track shows.
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	// This has to follow every assignment above, because the text is rebuilt from these fields.
	this.owner.updateTrackInfoText();
 
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(Audio448669.DIALOG_TRACK_INFO);
  }
 }
