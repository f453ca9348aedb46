package com.selririx.praiseandworshipsong;

final class Audio448619$18 implements Runnable
{
	final Audio448619 audio;
	final AudioItem item;

	Audio448619$18(final Audio448619 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio448619.access$5300(this.audio);
		Audio448619.access$5500(this.audio);
		this.audio.infoTitle = this.item.title;
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoCoverUrl = "";
		this.audio.infoDetails = "";
		this.audio.infoLink = this.item.link;
		Audio448619.access$5100(this.audio);
		this.audio.infoReady = true;
		this.audio.showDialog(2);
	}
}
