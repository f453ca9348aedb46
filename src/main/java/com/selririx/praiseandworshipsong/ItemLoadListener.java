/*
 * Passes one item's metadata fetch results to the activity. A fetched track is forwarded together
 * with its item, and a NO_PAGE or NOT_STATS_PAGE failure stores the location in the activity's
 * lastBadUrl.
 */
package com.selririx.praiseandworshipsong;

final class ItemLoadListener implements MetadataTask.FetchListener {
    final Audio448660 activity;
    /**
     * Kept so that onFetched can report which item the track belongs to.
     */
    final AudioItem item;
    
    ItemLoadListener(Audio448660 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onFetched(FetchedTrack track) {
        activity.onTrackFetched(item, track);
    }

    @Override
    public final void onFetchFailed(String location, int status) {
        // Only NO_PAGE and NOT_STATS_PAGE record the location; every other status is ignored.
        switch (status) {
            case MetadataTask.NO_PAGE:
            case MetadataTask.NOT_STATS_PAGE:
                activity.lastBadUrl = location;
                break;
        }
    }
}
