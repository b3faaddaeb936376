/*
 * Fills the track-info fields of an Audio144446 from one AudioItem, using only its title and
 * description and blanking artist, album, year and shoutcast. It then refreshes the views, marks
 * track info as shown, and replaces dialog 3 with dialog 2.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144446$18 implements Runnable {
    final Audio144446 this$0;
    final AudioItem val$a;
    
    Audio144446$18(final Audio144446 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio144446.clearTrackInfo(this.this$0);
        Audio144446.clearTrackInfoDisplay(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        // Runs after every field is set, so the views show the new item's values.
        Audio144446.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
