package com.calteto.maroc.fm;

/**
 * Forwards a playlist lookup for one item to the activity and keeps the error text for codes -3
 * and -1.
 */
final class Audio70998$16 implements MetadataFetchTask.PlaylistListener {
    final Audio70998 this$0;
    final AudioItem item;

    Audio70998$16(final Audio70998 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    @Override
    public final void onResult(final PlaylistResult playlistResult) {
        Audio70998.showTrackInfo(this$0, this.item, playlistResult);
    }
    
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the message; any other code leaves lastErrorHtml as it was.
        switch (n) {
            case -3:
            case -1: {
                this$0.lastErrorHtml = s;
                break;
            }
            default: {
                break;
            }
        }
    }
}
