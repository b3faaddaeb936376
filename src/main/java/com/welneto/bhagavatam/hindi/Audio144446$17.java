package com.welneto.bhagavatam.hindi;

final class Audio144446$17 implements InfoCallback {
    final Audio144446 this$0;
    final AudioItem val$a;
    
    Audio144446$17(final Audio144446 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is replaced by dialog 2. Title and description always come from the item, and
        // the other fields are left empty when trackInfo is null.
        this.this$0.removeDialog(3);
        Audio144446.clearTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Shoutcast text is cleared even when trackInfo is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio144446.updateTrackInfoViews(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio144446.clearTrackInfoDisplay(this.this$0);
        this.this$0.showDialog(2);
    }
}
