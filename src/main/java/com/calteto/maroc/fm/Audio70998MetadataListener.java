/*
 * Receives the outcome of a track info request for one AudioItem, passing the item and its
 * StreamMetadata to Audio70998.showTrackInfo on success.
 */
package com.calteto.maroc.fm;

final class Audio70998MetadataListener implements TrackInfoTask.TrackInfoResultListener {
    final Audio70998 outer;
    final AudioItem item;

    Audio70998MetadataListener(final Audio70998 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoResultReady(final StreamMetadata playlistResult) {
        outer.showTrackInfo(this.item, playlistResult);
    }
    
    @Override
    public final void onFailure(final String s, final int n) {
        // Only codes -1 and -3 keep the failure text, stored in lastErrorHtml; any other code
        // leaves the activity untouched.
        switch (n) {
            case -3:
            case -1: {
                outer.lastErrorHtml = s;
                break;
            }
            default: {
                break;
            }
        }
    }
}
