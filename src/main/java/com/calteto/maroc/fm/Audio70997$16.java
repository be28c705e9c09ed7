package com.calteto.maroc.fm;

/**
 * Only failure codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are ignored, and
 * a success goes to showTrackInfo.
 */
final class Audio70997$16 implements MetadataTask.Listener
{

    final Audio70997 this$0;
    final AudioItem val$a;

    @Override
    public final void onResult(DownloadResult result)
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
    }

    Audio70997$16(Audio70997 audio70997, AudioItem audioitem)
    {
        this$0 = audio70997;
        val$a = audioitem;
    }
}
