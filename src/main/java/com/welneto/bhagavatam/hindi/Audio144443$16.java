package com.welneto.bhagavatam.hindi;

/**
 * Download listener bound to one AudioItem. Metadata is passed on together with that item.
 */
final class Audio144443$16 implements StreamDownloader.DownloadListener {
    final Audio144443 this$0;
    final AudioItem item;

    Audio144443$16(Audio144443 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata result) {
        Audio144443.access$3300(this.this$0, this.item, result);
    }

    @Override
    public final void onError(String playlistUrl, int errorType) {
        switch (errorType) {
            // Only error types -3 and -1 store the URL in lastFailedUrl; any other type is
            // ignored.
            case -3:
            case -1:
                this.this$0.lastFailedUrl = playlistUrl;
                return;
            default:
                return;
        }
    }
}
