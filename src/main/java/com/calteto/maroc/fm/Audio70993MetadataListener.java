package com.calteto.maroc.fm;

/**
 * Forwards a playlist fetch result for one item to the Audio70993 screen.
 */
final class Audio70993MetadataListener implements TrackInfoTask.TrackInfoResultListener
{
    final AudioItem item;
    final Audio70993 outer;
    
    
    Audio70993MetadataListener(final Audio70993 outer, final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    
    @Override
    public final void onTrackInfoResultReady(StreamMetadata result)
    {
        outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onFailure(final String html, final int fetchError)
    {
        // Only these two error codes keep the returned HTML
        switch (fetchError)
        {
            case -3:
            case -1:
            {
                // Other error codes leave the previously stored HTML unchanged.
                outer.lastBadHtml = html;
                break;
            }
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        new Audio70993ErrorRunnable(outer).run();
    }
}
