package com.welneto.bhagavatam.hindi;

final class Audio144444$16 implements LiveMetadataTask.LoadCallback {
   final Audio144444 this$0;
   final AudioItem val$item;

   Audio144444$16(Audio144444 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onResult(LoadResult result) {
      this.this$0.updateArtworkPanel(this.val$item, result);
   }

   @Override
   public final void onError(String url, int errorCode) {
      // Codes -3 and -1 both record the url in lastFailedUrl; every other error code is ignored.
      switch(errorCode) {
      case -3:
      case -1:
         this.this$0.lastFailedUrl = url;
      default:
      }
   }
}
