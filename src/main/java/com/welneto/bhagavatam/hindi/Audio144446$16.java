package com.welneto.bhagavatam.hindi;

final class Audio144446$16 implements StreamMetadataDownloader.DownloadListener {
    final Audio144446 this$0;
    final AudioItem val$a;
    
    Audio144446$16(final Audio144446 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Audio144446.showTrackInfo(this.this$0, this.val$a, streamMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
