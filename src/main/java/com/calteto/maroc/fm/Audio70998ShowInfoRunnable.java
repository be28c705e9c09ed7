package com.calteto.maroc.fm;

final class Audio70998ShowInfoRunnable implements Runnable {
    final Audio70998 outer;
    final AudioItem item;

    Audio70998ShowInfoRunnable(final Audio70998 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Shows the item without track details. Unlike the listener, refreshTrackInfo runs before the
     * fields are reset; it only resets the dialog's scroll, and dialog 2 reads the new fields.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        
        outer.hideRefreshItem();

        Audio70998.refreshTrackInfo(outer);
        
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        final Audio70998 outer = this.outer;
        outer.trackInfoDescription = item.description;

        this.outer.refreshAdapter();

        this.outer.showingTrackInfo = true;

        this.outer.showDialog(2);
    }
}
