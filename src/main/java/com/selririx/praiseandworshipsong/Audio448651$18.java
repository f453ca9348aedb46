package com.selririx.praiseandworshipsong;

/**
 * Same fields as a null TrackInfo result, but access$5500 runs before the fields are filled and
 * the flag is set.
 */
final class Audio448651$18 implements Runnable
{
    final Audio448651 activity;
    final AudioItem item;

    Audio448651$18(Audio448651 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
	}

    @Override
    public final void run()
    {
   		activity.removeDialog(3);

   		Audio448651.access$5300(activity);

   		Audio448651.access$5500(activity);

   		activity.trackTitle = item.title;
       	activity.trackArtist = "";
       	activity.trackAlbum = "";
       	activity.trackYear = "";
       	activity.trackComment = "";
  		activity.trackLink = item.link;
  		
  		Audio448651.access$5100(activity);
  		
  		activity.trackInfoReady = true;

  		activity.showDialog(2);
    }
}
