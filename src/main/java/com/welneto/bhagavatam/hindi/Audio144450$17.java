package com.welneto.bhagavatam.hindi;

final class Audio144450$17 implements InfoCallback
{
  final Audio144450 this$0;
  final AudioItem val$item;

  Audio144450$17(Audio144450 theSwitchTabsRunnable, AudioItem audioitem1)
  {
    this$0 = theSwitchTabsRunnable;
    val$item = audioitem1;
  }

  @Override
  public final void onInfoReady(TrackInfo trackinfo)
  {
    // Dialog 3 is removed before dialog 2 is shown. The info fields are set before
    // refreshInfoViews so the views show them.
    this$0.removeDialog(3);
    Audio144450.resetInfoViews(this$0);
    this$0.infoTitle = val$item.title;
    // A null trackinfo gives empty strings rather than nulls for artist, album and year.
    if(trackinfo != null)
    {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoYear = trackinfo.year;
    } else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoShoutcast = "";
    this$0.infoDescription = val$item.description;
    Audio144450.refreshInfoViews(this$0);
    this$0.showingTrackInfo = true;
    Audio144450.stopInfoAnimation(this$0);
    this$0.showDialog(2);
  }
}
