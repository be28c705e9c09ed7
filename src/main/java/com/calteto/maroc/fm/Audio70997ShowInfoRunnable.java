package com.calteto.maroc.fm;

/**
 * Shows the item's own title and description with every fetched field blank, as in the null-result
 * case of Audio70997TrackInfoListener.
 */
final class Audio70997ShowInfoRunnable
    implements Runnable
{

    final Audio70997 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.hideRefreshAction();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio70997ShowInfoRunnable(Audio70997 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
