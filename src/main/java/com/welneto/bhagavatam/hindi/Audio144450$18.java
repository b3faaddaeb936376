/*
 * Runnable bound to an Audio144450 and an AudioItem. When run, it closes dialog 3, clears the info
 * fields, fills in only the item's title and description, refreshes the info views and then opens
 * dialog 2.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144450$18 implements Runnable
{
  final Audio144450 this$0;
  final AudioItem val$item;

  Audio144450$18(Audio144450 theInfoCallback, AudioItem audioitem1)
  {
    this$0 = theInfoCallback;
    val$item = audioitem1;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio144450.resetInfoViews(this$0);
    Audio144450.stopInfoAnimation(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoShoutcast = "";
    this$0.infoDescription = val$item.description;
    Audio144450.refreshInfoViews(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
