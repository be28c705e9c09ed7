package com.calteto.maroc.fm;

/**
 * Only failure codes -3 and -1 keep the returned HTML in lastBadHtml; every failure then closes the
 * progress dialog with a toast, and a success goes to showTrackInfo.
 */
final class Audio70997MetadataListener implements TrackInfoTask.TrackInfoResultListener
{

    final Audio70997 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfoResultReady(StreamMetadata result)
    {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onFailure(String html, int code)
    {
        switch (code)
        {
        case -3:
        case -1:
            this$0.lastBadHtml = html;
            break;
        default:
            break;
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        new Audio70997ErrorRunnable(this$0).run();
    }

    Audio70997MetadataListener(Audio70997 audio70997, AudioItem audioitem)
    {
        this$0 = audio70997;
        val$a = audioitem;
    }
}
