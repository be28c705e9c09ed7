/*
 * Runs on the Audio71000 screen. It removes dialog 3, resets the fields and shows the panel, then
 * writes fixed values into the six fields before refreshing the views and opening dialog 2.
 */
package com.calteto.maroc.fm;

/**
 * Same display as Audio71000TrackInfoListener but without fetched details. Only the item's title and description
 * are filled in.
 */
final class Audio71000ShowInfoRunnable implements Runnable {
    final Audio71000 owner;
    final AudioItem item;

    Audio71000ShowInfoRunnable(Audio71000 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio71000.resetTrackInfoFields(owner);
        Audio71000.showTrackInfoPanel(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed only after all six fields are set, so they read this item's
        // values and not earlier ones.
        Audio71000.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
