package com.calteto.maroc.fm;

/**
 * Only failure codes -3 and -1 keep the returned HTML in lastBadHtml; every failure then closes the
 * progress dialog with a toast, and a success goes to showTrackInfo.
 */
final class Audio70997MetadataListener implements TrackInfoTask.TrackInfoResultListener
{

    final Audio70997 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfoResultReady(StreamMetadata result)
    {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onFailure(String html, int code)
    {
        switch (code)
        {
        case -3:
        case -1:
            outer.lastBadHtml = html;
            break;
        default:
            break;
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        outer.trackInfoTask = null;
        outer.pendingTrackInfoItem = null;
        new Audio70997ErrorRunnable(outer).run();
    }

    Audio70997MetadataListener(Audio70997 outer, AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }
}
