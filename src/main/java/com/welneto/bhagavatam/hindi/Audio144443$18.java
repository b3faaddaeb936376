package com.welneto.bhagavatam.hindi;

/**
 * Path without track info that fills the same fields as the InfoCallback, with artist, album, year
 * and shoutcast blank.
 */
final class Audio144443$18 implements Runnable {
    final Audio144443 this$0;
    final AudioItem item;

    Audio144443$18(Audio144443 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio144443.access$5300(this.this$0);
        // Unlike the callback path, this runs before the fields are set.
        Audio144443.access$5500(this.this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.item.description;
        Audio144443.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
