package com.selririx.praiseandworshipsong;

/**
 * Closes dialog 3 and shows a long toast instead of opening dialog 2.
 */
final class Audio448651_TrackInfoErrorRunnable implements Runnable 
{
	final Audio448651 activity;

    Audio448651_TrackInfoErrorRunnable(Audio448651 activity) 
    {
     	this.activity = activity;
	}

    @Override
    public final void run()
    {
		activity.removeDialog(3);
  		android.widget.Toast.makeText(activity, 
		                			  R.string.unable_to_get_track_info, 
		 					   		  android.widget.Toast.LENGTH_LONG).
   			show();
    }
}
