package com.calteto.maroc.fm;

/**
 * The largest bitmap size the hardware canvas accepts, as last recorded by
 * MaxTextureSizeLinearLayout.
 */
public class TextureLimits {
    public static int maxWidth;
    public static int maxHeight;
}
