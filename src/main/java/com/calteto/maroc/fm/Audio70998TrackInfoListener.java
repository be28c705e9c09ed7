package com.calteto.maroc.fm;

final class Audio70998TrackInfoListener implements TrackInfoTask.TrackInfoResultListener {
    final Audio70998 this$0;
    final AudioItem item;

    Audio70998TrackInfoListener(final Audio70998 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }
    
    /**
     * Removes dialog 3 and the refresh item first, then fills every track field and refreshes the
     * adapter before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this$0.removeDialog(3);
        
        this$0.hideRefreshItem();
        
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year so values from
        // an earlier item are not shown.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.getArtist();
            this$0.trackInfoAlbum = trackInfo.getAlbum();
            this$0.trackInfoYear = trackInfo.getYear();
        }
        else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        final Audio70998 this$0 = this.this$0;
        this$0.trackInfoDescription = item.description;

        this.this$0.refreshAdapter();
        
        this.this$0.showingTrackInfo = true;

        Audio70998.refreshTrackInfo(this.this$0);

        this.this$0.showDialog(2);
    }
}
