/*
 * Receives the outcome of a track info request for one AudioItem: success goes to
 * Audio70999.showTrackInfo, and failure clears the pending request and shows the error toast.
 */
package com.calteto.maroc.fm;

final class Audio70999MetadataListener implements TrackInfoTask.TrackInfoResultListener {
    final Audio70999 outer;
    final AudioItem item;

    Audio70999MetadataListener(final Audio70999 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfoResultReady(final StreamMetadata playlistResult) {
        outer.showTrackInfo(this.item, playlistResult);
    }
    
    @Override
    public final void onFailure(final String s, final int n) {
        // Only codes -1 and -3 keep the failure text, stored in lastBadHtml; the steps after the
        // switch run for every code.
        switch (n) {
            case -3:
            case -1:
                outer.lastBadHtml = s;
               break;
            default:
               break;
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        outer.pendingInfoTask = null;
        outer.pendingTrackItem = null;
        // The error runnable runs inline on the calling thread rather than being posted.
        new Audio70999ErrorRunnable(outer).run();
    }
}
