/*
 * Opens the info dialog for one item from the item alone: its title and description, with artist,
 * album, year and stats blanked.
 */
package com.selririx.praiseandworshipsong;

/**
 * Same fields as a null TrackInfo result, but resetTrackInfoState() runs before the fields are
 * filled and the flag is set.
 */
final class Audio448651_ShowTrackInfoRunnable implements Runnable
{
    final Audio448651 activity;
    final AudioItem item;

    Audio448651_ShowTrackInfoRunnable(Audio448651 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
	}

    @Override
    public final void run()
    {
   		// The progress dialog and the pending request are cleared before any field changes, so
   		// nothing from an earlier fetch stays behind.
   		activity.removeDialog(Audio448651.DIALOG_GETTING_TRACK_INFO);

   		activity.clearPendingTrackInfo();

   		activity.resetTrackInfoState();

   		activity.trackInfoTitle = item.title;
       	activity.trackInfoArtist = "";
       	activity.trackInfoAlbum = "";
       	activity.trackInfoYear = "";
       	activity.trackInfoShoutcast = "";
  		activity.trackInfoDescription = item.description;
  		
  		activity.updateTrackInfoViews();
  		
  		activity.showingTrackInfo = true;

  		// Opened only after the views are updated and the flag is set, so the dialog shows this
  		// item's values.
  		activity.showDialog(Audio448651.DIALOG_TRACK_INFO);
    }
}
