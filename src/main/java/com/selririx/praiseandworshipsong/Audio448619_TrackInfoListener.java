package com.selririx.praiseandworshipsong;

final class Audio448619_TrackInfoListener implements TrackInfoListener
{
	final Audio448619 audio;
	final AudioItem item;

	Audio448619_TrackInfoListener(final Audio448619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(Audio448619.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearPendingTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		// showingTrackInfo is set only after every field is assigned, and before the dialog is shown.
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoScroll();
		this.audio.showDialog(Audio448619.DIALOG_TRACK_INFO);
	}
}
