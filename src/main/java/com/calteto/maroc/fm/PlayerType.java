/*
 * Player kinds; PodcastPreferences always returns STREAM, the only constant.
 */
package com.calteto.maroc.fm;

public enum PlayerType {
    STREAM
}
