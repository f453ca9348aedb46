/*
 * Shows the track info dialog for an item without lookup data. It closes the progress dialog,
 * keeps only the item's title and description, and blanks artist, album, year and shoutcast before
 * refreshing the views.
 */
package com.selririx.praiseandworshipsong;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio448642 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio448642 owner, AudioItem item){
        this.owner  = owner;
        this.item   = item;
    }

    @Override
    public final void run(){
        owner.removeDialog(Audio448642.DIALOG_GETTING_TRACK_INFO);
        owner.clearPendingTrackInfo();
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle        = item.title;
        owner.trackInfoArtist       = "";
        owner.trackInfoAlbum        = "";
        owner.trackInfoYear         = "";
        owner.trackInfoShoutcast    = "";
        owner.trackInfoDescription  = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo      = true;
        owner.showDialog(Audio448642.DIALOG_TRACK_INFO);
    }
}
