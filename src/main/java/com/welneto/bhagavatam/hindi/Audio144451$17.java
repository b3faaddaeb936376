package com.welneto.bhagavatam.hindi;

/**
 * Fills the track info fields of the Audio144451 it holds when track info arrives, then shows
 * dialog 2.
 */
final class Audio144451$17 implements InfoCallback {
  final Audio144451 outer;
  final AudioItem item;

  Audio144451$17(Audio144451 audio, AudioItem audioItem) {
     outer = audio;
     item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is dismissed before dialog 2 is shown.
    outer.removeDialog(3);
    Audio144451.access$5300(this.outer);
    Audio144451 activity = this.outer;
    AudioItem audioItem = this.item;
    activity.trackInfoTitle = audioItem.title;
    if (trackInfo != null) {
      activity = this.outer;
      String value = trackInfo.artist;
      activity.trackInfoArtist = value;
      activity = this.outer;
      value = trackInfo.album;
      activity.trackInfoAlbum = value;
      activity = this.outer;
      value = trackInfo.year;
      activity.trackInfoYear = value;
    }
    else {
      String empty = "";
      activity.trackInfoArtist = empty;
      activity = this.outer;
      empty = "";
      activity.trackInfoAlbum = empty;
      activity = this.outer;
      empty = "";
      activity.trackInfoYear = empty;
    }
    String text = "";
    // Always empty here, whether or not track info arrived.
    activity.trackInfoShoutcast = text;
    activity = this.outer;
    text = this.item.description;
    activity.trackInfoDescription = text;
    Audio144451.access$5100(this.outer);
    // Set before showDialog(2) so that dialog already sees the flag as true.
    this.outer.showingTrackInfo = true;
    Audio144451.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
