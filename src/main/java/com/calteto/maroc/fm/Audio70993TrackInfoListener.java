/*
 * Receives a track-info result for one AudioItem and shows it in Audio70993's track-info dialog.
 * onTrackInfo closes dialog 3, fills the activity's shared track-info fields, refreshes the
 * display, hides the refresh action and opens dialog 2.
 */
package com.calteto.maroc.fm;

final class Audio70993TrackInfoListener implements TrackInfoTask.TrackInfoResultListener
{
    final AudioItem item;
    final Audio70993 outer;
    
    
    Audio70993TrackInfoListener(final Audio70993 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        
        // A null result still opens the dialog; artist, album and year are set empty, leaving only
        // the item's title and description.
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.getArtist();
            outer.trackInfoAlbum = trackInfo.getAlbum();
            outer.trackInfoYear = trackInfo.getYear();
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoDisplay();
        outer.showingTrackInfo = true;
        outer.hideRefreshAction();
        outer.showDialog(2);
    }
}
