package com.welneto.bhagavatam.hindi;

final class Audio144447$17
        implements InfoCallback {
    final Audio144447 audio;
    final AudioItem item;

    Audio144447$17(Audio144447 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
        
    }

    /**
     * Replaces dialog 3 with dialog 2, filled from the item and trackInfo. A null trackInfo gives
     * empty artist, album and year instead of nulls.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        Audio144447.access$5300(audio);
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared, whatever the lookup returned.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144447.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio144447.access$5500(audio);
        audio.showDialog(2);
    }
}
