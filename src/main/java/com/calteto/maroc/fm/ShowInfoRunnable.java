/*
 * Closes dialog 3 and opens dialog 2 with the item's own title and description, blanking the
 * artist, album, year and shoutcast fields, without fetching any metadata.
 */
package com.calteto.maroc.fm;

final class ShowInfoRunnable implements Runnable {
    
    ShowInfoRunnable(Audio70994 activity, AudioItem anItem) {
        owner = activity;
        item = anItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio70994.unlockScreenOrientation(owner);
        Audio70994.lockScreenOrientation(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All text fields are filled before the dimensions are calculated and dialog 2 is shown.
        owner.calculateOptimumDimensions();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }


    private final Audio70994 owner;
    private final AudioItem item;
    
}// end class ShowInfoRunnable
