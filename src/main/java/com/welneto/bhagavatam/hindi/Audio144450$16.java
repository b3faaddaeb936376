package com.welneto.bhagavatam.hindi;

final class Audio144450$16 implements MetadataDownloader.DownloadListener
{
  final Audio144450 this$0;
  final AudioItem val$item;

  Audio144450$16(Audio144450 theMetadataListener, AudioItem audioitem1)
  {
    this$0 = theMetadataListener;
    val$item = audioitem1;
  }

  @Override
  public final void onLoaded(StreamMetadata metadata) {
    Audio144450.showTrackInfo(this$0, val$item, metadata);
  }

  @Override
  public final void onError(String html, int status)
  {
    // Only statuses -3 and -1 record the HTML; every other error status is ignored.
    if (status != -3 && status != -1) {
      return;
    }
    this$0.lastBadHtml = html;
  }
}
