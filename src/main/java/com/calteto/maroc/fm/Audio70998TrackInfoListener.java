/*
 * Fills Audio70998's track info fields from a TrackInfo for one AudioItem, refreshes the list
 * adapter and opens dialog 2 to show them.
 */
package com.calteto.maroc.fm;

final class Audio70998TrackInfoListener implements TrackInfoTask.TrackInfoResultListener {
    final Audio70998 outer;
    final AudioItem item;

    Audio70998TrackInfoListener(final Audio70998 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 opens at the end.
        outer.removeDialog(3);
        
        outer.hideRefreshItem();
        
        outer.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left null.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.getArtist();
            outer.trackInfoAlbum = trackInfo.getAlbum();
            outer.trackInfoYear = trackInfo.getYear();
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        // This local only shadows the field and names the same activity.
        final Audio70998 outer = this.outer;
        outer.trackInfoDescription = item.description;

        this.outer.refreshAdapter();
        
        this.outer.showingTrackInfo = true;

        // Runs only after every field is set and showingTrackInfo is true, just before dialog 2
        // opens.
        Audio70998.refreshTrackInfo(this.outer);

        this.outer.showDialog(2);
    }
}
