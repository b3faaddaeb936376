package com.welneto.bhagavatam.hindi;

/**
 * Fills the activity's info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio144443$17 implements InfoCallback {
    final Audio144443 this$0;
    final AudioItem item;

    Audio144443$17(Audio144443 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio144443.access$5300(this.this$0);
        this.this$0.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier item
        // remain.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.item.description;
        Audio144443.access$5100(this.this$0);
        // Every info field is set before showDialog(2), so the dialog shows the current item.
        this.this$0.showingTrackInfo = true;
        Audio144443.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
