/*
 * Callback that fills the owning Audio144444's track-info fields from a fetched TrackInfo and the
 * AudioItem it was built with, then shows the info dialog. A null trackInfo blanks artist, album
 * and year, while title and description still come from the item.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144444$17 implements TrackInfoCallback {
   final Audio144444 this$0;
   final AudioItem val$item;

   Audio144444$17(Audio144444 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.dismissTrackInfoProgressSpinner();
      this.this$0.infoTitle = this.val$item.title;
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
      this.this$0.infoDescription = this.val$item.description;
      this.this$0.updateTrackAlbumArt();
      this.this$0.showingTrackInfo = true;
      // The dialog is prepared only after all fields are set, so it shows the new values.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
