package com.welneto.bhagavatam.hindi;

final class Audio144448$17 implements InfoCallback
{
    final Audio144448 audio;
    final AudioItem item;

    Audio144448$17(Audio144448 audio144448, AudioItem audioitem)
    {
        audio = audio144448;
        item = audioitem;
    }

    /**
     * Dismisses dialog 3, fills the track info fields and shows dialog 2.
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoTask();
        audio.trackInfoTitle = item.title;
        // A null trackinfo leaves artist, album and year as empty strings. The shoutcast field is
        // always cleared.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.buildTrackInfoText();
        audio.showingTrackInfo = true;
        audio.updateTrackInfoViews();
        audio.showDialog(2);
    }

}
