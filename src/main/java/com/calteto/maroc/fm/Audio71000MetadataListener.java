package com.calteto.maroc.fm;

/**
 * Listener bound to one AudioItem. Results go to showTrackInfo for that item.
 */
final class Audio71000MetadataListener implements TrackInfoTask.TrackInfoResultListener {
    final Audio71000 owner;
    final AudioItem item;

    Audio71000MetadataListener(Audio71000 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoResultReady(StreamMetadata playlistresult)
    {
        owner.showTrackInfo(item, playlistresult);
    }

    @Override
    public final void onFailure(String s, int result)
    {
        // Only codes -1 and -3 keep the text in lastBadHtml. Other codes leave it as it was.
        switch (result)
        {
        default:
            break;

        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
        // Every failure ends the request: the progress dialog closes with a toast.
        owner.trackInfoTask = null;
        owner.trackInfoItem = null;
        new Audio71000ErrorRunnable(owner).run();
    }
}
