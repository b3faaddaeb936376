package com.welneto.bhagavatam.hindi;

final class Audio144447$18
        implements Runnable {
    final Audio144447 audio;
    final AudioItem item;

    Audio144447$18(Audio144447 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
        
    }

    /**
     * Shows the same dialog 2 as a lookup result would, but only title and description come from
     * the item. Every other field is empty.
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio144447.access$5300(audio);
        Audio144447.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio144447.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
