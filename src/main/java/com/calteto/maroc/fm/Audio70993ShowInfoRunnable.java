/*
 * Shows an item's own title and description in Audio70993's track-info dialog: run() closes dialog
 * 3, refreshes the display from the activity's fields, then opens dialog 2.
 */
package com.calteto.maroc.fm;

final class Audio70993ShowInfoRunnable implements Runnable
{
    final AudioItem item;
    final Audio70993 outer;
    
    
    Audio70993ShowInfoRunnable(final Audio70993 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        // Nothing beyond the item's title and description is known here, so the remaining track
        // fields are set empty.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
