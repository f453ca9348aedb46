package com.selririx.praiseandworshipsong;

final class Audio448619$17 implements TrackInfoListener
{
	final Audio448619 audio;
	final AudioItem item;

	Audio448619$17(final Audio448619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		Audio448619.access$5300(this.audio);
		this.audio.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoCoverUrl = trackInfo.year;
		}
		else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoCoverUrl = "";
		}
		this.audio.infoDetails = "";
		this.audio.infoLink = this.item.link;
		Audio448619.access$5100(this.audio);
		// infoReady is set only after every field is assigned, and before dialog 2 is shown.
		this.audio.infoReady = true;
		Audio448619.access$5500(this.audio);
		this.audio.showDialog(2);
	}
}
