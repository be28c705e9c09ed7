/*
 * Hands a track-info request's outcome to an Audio70994 activity: results go to showTrackInfo with
 * the stored item, and failures clear its pending request and show the failure toast.
 */
package com.calteto.maroc.fm;

final class MetadataListener implements TrackInfoTask.TrackInfoResultListener {
    
    MetadataListener(Audio70994 activity, AudioItem anItem) {
        owner = activity;
        item = anItem;
    }

    @Override
    public final void onFailure(String html, int status) {
        // Only statuses -3 and -1 store the returned html in lastHtml; others leave it as it was.
        switch (status) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
            default:
                // Do nothing
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        owner.pendingTask = null;
        owner.pendingItem = null;
        new UnableToGetInfoRunnable(owner).run();
    }

    @Override
    public final void onTrackInfoResultReady(StreamMetadata result) {
        owner.showTrackInfo(item, result);
    }
    
    private final Audio70994 owner;
    private final AudioItem item;
    
}// end class MetadataListener
