package com.welneto.bhagavatam.hindi;

/**
 * Receives the tags of a file or asset track on the main thread; null when none could be read.
 */
public interface InfoCallback
{
    void onTrackInfo(TrackInfo trackInfo);
}
