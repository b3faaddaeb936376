/*
 * Swaps dialog 3 for dialog 2, which shows track info built from a single AudioItem's title and
 * description.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144448$18
    implements Runnable
{
    final Audio144448 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so no values from an earlier track reach
        // buildTrackInfoText, which runs only after all six fields are set.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.buildTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio144448$18(Audio144448 audio144448, AudioItem audioitem)
    {
        audio = audio144448;
        item = audioitem;
    }
}
