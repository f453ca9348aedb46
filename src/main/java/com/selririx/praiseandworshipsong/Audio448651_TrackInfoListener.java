/*
 * Handles a finished tag lookup for one item. The progress dialog and the pending request go, the
 * fields are filled from the item and the result, the views are redrawn, and the info dialog
 * opens.
 */
package com.selririx.praiseandworshipsong;

/**
 * Fills the activity's track fields from the retrieved info. Artist, album and year are blanked
 * when nothing came back, and the comment is always cleared.
 */
final class Audio448651_TrackInfoListener implements TrackInfoListener 
{
    final Audio448651 activity;
    final AudioItem item;

    Audio448651_TrackInfoListener(Audio448651 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo retrievedTrack) 
	{
   		activity.removeDialog(Audio448651.DIALOG_GETTING_TRACK_INFO);
   		
   		activity.clearPendingTrackInfo();

   		// The title always comes from the item, never from the lookup result.
   		activity.trackInfoTitle = item.title;
   		if (retrievedTrack != null)
   		{
   			activity.trackInfoArtist = retrievedTrack.artist;
   			activity.trackInfoAlbum = retrievedTrack.album;
   			activity.trackInfoYear = retrievedTrack.year;
   		}
   		else
   		{
        	activity.trackInfoArtist = "";
        	activity.trackInfoAlbum = "";
        	activity.trackInfoYear = "";
   		}
   		activity.trackInfoShoutcast = "";
   		// The description also comes from the item; only artist, album and year come from the
   		// lookup.
   		activity.trackInfoDescription = item.description;
   		
   		activity.updateTrackInfoViews();

    	// Set before resetTrackInfoState() and showDialog(), so both run with the flag already true.
    	activity.showingTrackInfo = true;
    	
    	activity.resetTrackInfoState();

   		// Shown last, once every field and the flag are in place.
   		activity.showDialog(Audio448651.DIALOG_TRACK_INFO);
	}
}
