/*
 * Turns a tag lookup result for one audio item into the owner's track info dialog. onTrackInfo
 * closes the progress dialog and clears the owner's fetch state. It fills the trackInfo fields
 * from the item's title and description, plus artist, album and year from the result. It then
 * refreshes the dialog text and shows the dialog.
 */
package com.selririx.praiseandworshipsong;

/******************************************************************************/
/**
TrackInfoListener for track info lookup.
**/
/******************************************************************************/
final class Audio448666_TrackInfoListener implements TrackInfoListener {
    
    /**
    The audio item the track info fetch is for.
    **/
    final AudioItem item;
    
    /**
    The top level parent object of this component
    **/
    final Audio448666 owner;
    
    /**
     * The stored item supplies the title and description; only artist, album and year are taken
     * from the result.
     */
    Audio448666_TrackInfoListener(Audio448666 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
    Executes after track information has been received.
    **/
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    
        // The progress dialog is removed before the track info dialog is shown.
        owner.removeDialog(Audio448666.DIALOG_GETTING_TRACK_INFO);
        
        owner.clearTrackInfo();
        
        // Every track info field is overwritten, so values from an earlier item never show with
        // this one.
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // With no track info, empty strings are used rather than null.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Tag lookups carry no stream stats, so that row is always blanked.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.updateTrackInfoText();
        // The flag is set before the track info dialog is shown.
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(Audio448666.DIALOG_TRACK_INFO);
    }
}
