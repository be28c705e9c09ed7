package com.calteto.maroc.fm;

/**
 * Forwards the fetch results for one item to the owning activity.
 */
final class MetadataListener implements PlaylistFetcher.PlaylistListener {
    
    MetadataListener(Audio70994 activity, AudioItem anItem) {
        owner = activity;
        item = anItem;
    }

    @Override
    public final void onHtml(String html, int status) {
        // Only statuses -3 and -1 keep the HTML on the owner; every other status discards it.
        switch (status) {
            case -3:
            case -1:
                owner.lastHtml = html;
                break;
            default:
                // Do nothing
        }
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.playlistResultListener(item, result);
    }
    
    private final Audio70994 owner;
    private final AudioItem item;
    
}// end class MetadataListener
