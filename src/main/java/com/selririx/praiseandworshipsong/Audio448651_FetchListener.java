/*
 * Relays the outcome of a stream-stats fetch for one item to its activity. A fetched track goes to
 * showTrackInfo together with the item fixed at construction. Only the two failure codes checked
 * below change any state.
 */
package com.selririx.praiseandworshipsong;

/**
 * Fetch listener bound to one activity and one item.
 */
final class Audio448651_FetchListener implements MetadataTask.FetchListener
{
	/**
	 * Both fields are fixed at construction, so one listener serves exactly one item's request.
	 */
	final Audio448651 activity;
    final AudioItem item;

    Audio448651_FetchListener(Audio448651 activity, AudioItem item) 
    {
        this.activity = activity;
        this.item = item;
	}

	@Override
	public final void onFetched(FetchedTrack fetchedTrack) 
	{
    	activity.showTrackInfo(item, fetchedTrack);
	}

    @Override
    public final void onFetchFailed(String url, int status)
    {
        switch (status)
        {
	        // Both failure codes record the URL in lastBadUrl; all other statuses are ignored.
	        case MetadataTask.NO_PAGE:
	        case MetadataTask.NOT_STATS_PAGE:
	        	activity.lastBadUrl = url;
	        	break;
	       	default:
	       		break;
        }
    }           
}
