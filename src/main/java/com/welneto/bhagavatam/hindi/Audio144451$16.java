package com.welneto.bhagavatam.hindi;

/**
 * Receives stream download results for one item of the Audio144451 it holds.
 */
final class Audio144451$16 implements StreamInfoTask.DownloadListener {
  final Audio144451 outer;
  final AudioItem item;

  Audio144451$16(Audio144451 audio, AudioItem audioItem) {
     outer = audio;
     item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio144451.access$3300(this.outer, this.item, metadata);
  }

  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the returned html; other errors are dropped.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = html;
  }
}
