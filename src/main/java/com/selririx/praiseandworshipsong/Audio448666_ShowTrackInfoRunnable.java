/*
 * Opens the track info dialog for an item using only the item itself, with no fetched tags or
 * stream stats. run() closes the progress dialog and clears the owner's fetch state. It then
 * writes the item's title and description into the owner's trackInfo fields, blanks the rest,
 * refreshes the dialog text and shows the dialog. Because it works with dialogs, it has to run on
 * the owner's UI thread.
 */
package com.selririx.praiseandworshipsong;

/******************************************************************************/
/**
Shows the track info dialog without fetched track details.
**/
/******************************************************************************/
final class Audio448666_ShowTrackInfoRunnable implements Runnable 
{

    /**
    The audio item the track info fetch is for.
    **/
    final AudioItem item;

    /**
    The top level parent object of this component
    **/
    final Audio448666 owner;
    
    Audio448666_ShowTrackInfoRunnable(Audio448666 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
    Fills the track info with the item's title and description only.
    **/
    @Override
    public final void run() {
        // Closing the progress dialog first keeps it from staying up under the info dialog.
        owner.removeDialog(Audio448666.DIALOG_GETTING_TRACK_INFO);
        owner.clearTrackInfo();
        owner.resetTrackInfoState();
        // Same fields as a lookup that returned no track info. Every field is reset, so earlier
        // values are not shown.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoText();
        // The flag is set before the track info dialog is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio448666.DIALOG_TRACK_INFO);
    }

}
