package com.selririx.praiseandworshipsong;

final class ItemLoadListener implements MetadataTask.FetchListener {
    final Audio448660 activity;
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
        // Only statuses -3 and -1 record the location; every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                activity.lastCheckedUrl = location;
                break;
        }
    }
}
