package com.welneto.bhagavatam.hindi;

/**
 * The largest bitmap the hardware canvas can draw, recorded by MaxTextureSizeLinearLayout.
 */
public final class TextureLimits
{
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;

    private TextureLimits()
    {
    }
}
