package com.calteto.maroc.fm;

final class Audio70998ShowInfoRunnable implements Runnable {
    final Audio70998 this$0;
    final AudioItem item;

    Audio70998ShowInfoRunnable(final Audio70998 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * Shows the item without track details. Unlike the listener, refreshTrackInfo runs before the
     * fields are reset, so it sees the earlier values.
     */
    @Override
    public final void run() {
        this$0.removeDialog(3);
        
        this$0.hideRefreshItem();

        Audio70998.refreshTrackInfo(this$0);
        
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        final Audio70998 this$0 = this.this$0;
        this$0.trackInfoDescription = item.description;

        this.this$0.refreshAdapter();

        this.this$0.showingTrackInfo = true;

        this.this$0.showDialog(2);
    }
}
