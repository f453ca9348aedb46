/*
 * Ends a failed track info request: run() removes the owner's progress dialog and shows a long
 * toast saying the info could not be retrieved.
 */
package com.selririx.praiseandworshipsong;

import android.widget.Toast;

/******************************************************************************/
/**
Removes the getting-track-info dialog and reports that track info could not be retrieved.
**/
/******************************************************************************/
final class Audio448666_TrackInfoErrorRunnable implements Runnable 
{
    
    /**
    The top level parent object of this component
    **/
    final Audio448666 owner;

    /**
     * Only the owner is needed, since no item data is shown on failure; it also serves as the
     * Context for the toast.
     */
    Audio448666_TrackInfoErrorRunnable(Audio448666 owner) {
        super();
        this.owner = owner;
    }

    /**
    Shows a toast that track info could not be retrieved.
    **/
    @Override
    public final void run() {
        // The progress dialog is removed first, so it does not stay open behind the toast.
        owner.removeDialog(Audio448666.DIALOG_GETTING_TRACK_INFO);
        // The owner serves as the toast's context.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
