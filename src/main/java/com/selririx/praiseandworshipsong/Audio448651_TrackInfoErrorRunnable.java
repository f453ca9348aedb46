/*
 * Holds only the activity, because nothing of the item is shown on this path. Posting it keeps the
 * dialog and toast change inside a posted task.
 */
package com.selririx.praiseandworshipsong;

/**
 * Closes the progress dialog and shows a long toast instead of opening the track-info dialog.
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
		activity.removeDialog(Audio448651.DIALOG_GETTING_TRACK_INFO);
  		android.widget.Toast.makeText(activity, 
		                			  R.string.unable_to_get_track_info, 
		 					   		  android.widget.Toast.LENGTH_LONG).
   			show();
    }
}
