package com.welneto.bhagavatam.hindi;

/**
 * Stand-in for the ad service the screens load their content ads from. This project holds no ad
 * service, so nothing is loaded and no ad is shown.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadAds()
    {
    }

    public static void resume()
    {
    }
}
