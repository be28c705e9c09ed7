package com.calteto.maroc.fm;

/**
 * Forwards a playlist fetch result for one item to the Audio70992 screen.
 */
final class Audio70992MetadataListener implements TrackInfoTask.TrackInfoResultListener 
{
    final AudioItem item;
    final Audio70992 outer;
    
    
    Audio70992MetadataListener(final Audio70992 outer, final AudioItem item)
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
                outer.lastTrackInfoHtml = html;
                break;
            }
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        outer.trackInfoTask = null;
        outer.gettingTrackInfoItem = null;
        new Audio70992ErrorRunnable(outer).run();
    }
}
