package com.calteto.maroc.fm;

/**
 * Shows the item's own title and description with every fetched field blank, as in the null-result
 * case of Audio70997TrackInfoListener.
 */
final class Audio70997ShowInfoRunnable
    implements Runnable
{

    final Audio70997 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.updateTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio70997ShowInfoRunnable(Audio70997 audio70997, AudioItem audioitem)
    {
        this$0 = audio70997;
        val$a = audioitem;
    }
}
