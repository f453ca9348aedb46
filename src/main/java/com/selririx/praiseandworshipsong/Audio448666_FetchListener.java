/*
 * Receives the outcome of a metadata fetch for one audio item and passes it to the owning
 * Audio448666. A finished fetch goes to showTrackInfo together with the item. A failure records
 * the URL in the owner's lastBadUrl, but only for the two page-related codes; any other failure
 * leaves the owner untouched.
 */
package com.selririx.praiseandworshipsong;

/******************************************************************************/
/**
FetchListener handler for track info fetch callbacks.
**/
/******************************************************************************/
final class Audio448666_FetchListener implements MetadataTask.FetchListener 
{

    /**
    The audio item the track info fetch is for.
    **/
    final AudioItem item;

    /**
    The top level parent object of this component
    **/
    final Audio448666 owner;
    
    /**
     * Owner and item are fixed at construction, so every callback reports for the item this
     * listener was created with.
     */
    Audio448666_FetchListener(Audio448666 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    /**
    Fetch method that is called when retrieval is complete.

    @param fetchedTrack Fetched track item.
    **/
    @Override
    public final void onFetched(FetchedTrack fetchedTrack) {
        // The item is passed along with the result, so the owner can match the fetch to the item
        // it was requested for.
        owner.showTrackInfo(item, fetchedTrack);
    }

    /**
    Fetch method that is called when fetching fails.
    
    For NOT_STATS_PAGE and NO_PAGE, the URL is kept on the owner.
    **/
    @Override
    public final void onFetchFailed(String url, int code) {
        // Only NO_PAGE and NOT_STATS_PAGE keep the URL. Other failure codes are ignored and
        // leave lastBadUrl unchanged.
        if ((code != MetadataTask.NO_PAGE) && (code != MetadataTask.NOT_STATS_PAGE)) {
            return;
        }
        // This overwrites any URL kept from an earlier failure.
        owner.lastBadUrl = url;
    }

}
