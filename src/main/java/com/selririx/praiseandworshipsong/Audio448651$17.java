package com.selririx.praiseandworshipsong;

/**
 * Fills the activity's track fields from the retrieved info. Artist, album and year are blanked
 * when nothing came back, and the comment is always cleared.
 */
final class Audio448651$17 implements TrackInfoListener 
{
    final Audio448651 activity;
    final AudioItem item;

    Audio448651$17(Audio448651 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo retrievedTrack) 
	{
   		activity.removeDialog(3);
   		
   		Audio448651.access$5300(activity);

   		activity.trackTitle = item.title;
   		if (retrievedTrack != null)
   		{
   			activity.trackArtist = retrievedTrack.artist;
   			activity.trackAlbum = retrievedTrack.album;
   			activity.trackYear = retrievedTrack.year;
   		}
   		else
   		{
        	activity.trackArtist = "";
        	activity.trackAlbum = "";
        	activity.trackYear = "";
   		}
   		activity.trackComment = "";
   		activity.trackLink = item.link;
   		
   		Audio448651.access$5100(activity);

    	// Set before access$5500 and showDialog(2), so both run with the flag already true.
    	activity.trackInfoReady = true;
    	
    	Audio448651.access$5500(activity);

   		activity.showDialog(2);
	}
}
