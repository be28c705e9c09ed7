/*
 * Handles a track-info result for one AudioItem by filling the owner's track-info fields and
 * showing them: title and description come from the item, while artist, album and year come from
 * the TrackInfo or are blank when it is null.
 */
package com.calteto.maroc.fm;

final class Audio71000TrackInfoListener implements TrackInfoTask.TrackInfoResultListener {
    final Audio71000 owner;
    final AudioItem item;

    Audio71000TrackInfoListener(Audio71000 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are refilled, and dialog 2 opens only after the
        // panel is shown.
        owner.removeDialog(3);
        Audio71000.resetTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.getArtist();
            owner.trackInfoAlbum = trackinfo.getAlbum();
            owner.trackInfoYear = trackinfo.getYear();
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio71000.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio71000.showTrackInfoPanel(owner);
        owner.showDialog(2);
    }
}
