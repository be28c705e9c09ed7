/*
 * Turns a TrackInfo answer for an item into dialog 2: it closes dialog 3, fills the activity's
 * track fields, and keeps orientation unlocked until just before the dialog opens.
 */
package com.calteto.maroc.fm;

final class TrackInfoCallback implements TrackInfoTask.TrackInfoResultListener {
    
    TrackInfoCallback(Audio70994 activity, AudioItem anItem) {
        owner = activity;
        item = anItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio70994.unlockScreenOrientation(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left as empty strings
        // beside the item's title and description.
        if (info != null) {
            owner.trackInfoArtist = info.getArtist();
            owner.trackInfoAlbum = info.getAlbum();
            owner.trackInfoYear = info.getYear();
        }// end if
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }// end else
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.calculateOptimumDimensions();
        owner.showingTrackInfo = true;
        Audio70994.lockScreenOrientation(owner);
        owner.showDialog(2);
    }


    private final Audio70994 owner;
    private final AudioItem item;
    
}// end class TrackInfoCallback
