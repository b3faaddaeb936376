package com.welneto.bhagavatam.hindi;

final class Audio144448$16 implements LiveMetadataTask.LoadCallback
{
    final Audio144448 audio;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        audio.onLiveMetadataLoaded(item, loadresult);
    }

    /**
     * Only codes -3 and -1 record the failed URL on the activity. Every other code is ignored.
     */
    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastFailedUrl = s;
            break;
        }
    }

    Audio144448$16(Audio144448 audio144448, AudioItem audioitem)
    {
        audio = audio144448;
        item = audioitem;
    }
}
