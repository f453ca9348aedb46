/*
 * Fills the owner's track info fields from a finished lookup and shows the track info dialog. A
 * null result blanks artist, album and year, while the title and description always come from the
 * item.
 */
package com.selririx.praiseandworshipsong;

final class ShowTrackInfoListener implements TrackInfoListener {
    final Audio448642 owner;
    final AudioItem item;

    ShowTrackInfoListener(Audio448642 owner, AudioItem item){
        this.owner  = owner;
        this.item   = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo){
        // The progress dialog is removed before the track info dialog is shown with the new values.
        owner.removeDialog(Audio448642.DIALOG_GETTING_TRACK_INFO);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null){
            owner.trackInfoArtist       = trackInfo.artist;
            owner.trackInfoAlbum        = trackInfo.album;
            owner.trackInfoYear         = trackInfo.year;
        }
        else{
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared in both cases, so no value from an earlier track remains.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription  = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.hideTrackInfoProgress();
        owner.showDialog(Audio448642.DIALOG_TRACK_INFO);
    }
}
