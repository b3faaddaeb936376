/*
 * Runnable that shows the owning Audio144444's track-info dialog without fetched details, taking
 * title and description from the AudioItem and blanking the other fields.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144444$18 implements Runnable {
   final Audio144444 this$0;
   final AudioItem val$item;

   Audio144444$18(Audio144444 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.dismissTrackInfoProgressSpinner();
      // Unlike the TrackInfoCallback path, here the dialog is prepared before the fields are
      // filled.
      this.this$0.prepareTrackInfoDialog();
      this.this$0.infoTitle = this.val$item.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoShoutcast = "";
      this.this$0.infoDescription = this.val$item.description;
      this.this$0.updateTrackAlbumArt();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
