package com.calteto.maroc.fm;

/**
 * Listener bound to one AudioItem. Results go to showTrackInfo for that item.
 */
final class Audio71000$16 implements MetadataFetchTask.PlaylistListener {
    final Audio71000 owner;
    final AudioItem item;

    Audio71000$16(Audio71000 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult)
    {
        Audio71000.showTrackInfo(owner, item, playlistresult);
    }

    @Override
    public final void onError(String s, int result)
    {
        // Only codes -1 and -3 keep the text in lastBadHtml. All other codes are ignored.
        switch (result)
        {
        default:
            break;

        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
