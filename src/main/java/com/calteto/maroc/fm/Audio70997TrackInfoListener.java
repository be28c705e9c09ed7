/*
 * Fills the activity's track info fields from a fetched result and shows dialog 2. Title and
 * description always come from the item; artist, album and year come from the result, or are blank
 * when it is null.
 */
package com.calteto.maroc.fm;

final class Audio70997TrackInfoListener
    implements TrackInfoTask.TrackInfoResultListener
{

    final Audio70997 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are cleared and refilled.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.getArtist();
            outer.trackInfoAlbum = trackinfo.getAlbum();
            outer.trackInfoYear = trackinfo.getYear();
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast stays blank on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.showingTrackInfo = true;
        outer.hideRefreshAction();
        outer.showDialog(2);
    }

    Audio70997TrackInfoListener(Audio70997 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
