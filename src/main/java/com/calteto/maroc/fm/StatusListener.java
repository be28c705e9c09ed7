/*
 * Receives the new CacheItemState of the item at a uri.
 */
package com.calteto.maroc.fm;

import com.calteto.maroc.fm.CacheItem.CacheItemState;

public interface StatusListener {
    void onStatusChanged(String uri, CacheItemState status);
}
