package com.selririx.praiseandworshipsong;

final class Audio448619_ShowTrackInfoRunnable implements Runnable
{
	final Audio448619 audio;
	final AudioItem item;

	Audio448619_ShowTrackInfoRunnable(final Audio448619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio448619.DIALOG_GETTING_TRACK_INFO);
		this.audio.clearPendingTrackInfo();
		this.audio.resetTrackInfoScroll();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio448619.DIALOG_TRACK_INFO);
	}
}
