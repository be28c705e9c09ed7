package com.calteto.maroc.fm;

/**
 * Fills the track-info fields and shows dialog 2 in place of dialog 3.
 */
final class Audio70997TrackInfoListener
    implements TrackInfoTask.TrackInfoResultListener
{

    final Audio70997 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.getArtist();
            this$0.trackInfoAlbum = trackinfo.getAlbum();
            this$0.trackInfoYear = trackinfo.getYear();
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.hideRefreshAction();
        this$0.showDialog(2);
    }

    Audio70997TrackInfoListener(Audio70997 audio70997, AudioItem audioitem)
    {
        this$0 = audio70997;
        val$a = audioitem;
    }
}
