package com.welneto.bhagavatam.hindi;

/**
 * Shows track info for the item using only its title and description, with the other fields empty.
 */
final class Audio144451$18 implements Runnable {
  final Audio144451 outer;
  final AudioItem item;

  Audio144451$18(Audio144451 audio, AudioItem audioItem) {
     outer = audio;
     item = audioItem;
  }

  @Override
  @SuppressWarnings("deprecation")
public final void run() {
    outer.removeDialog(3);
    Audio144451.access$5300(this.outer);
    Audio144451.access$5500(this.outer);
    Audio144451 activity = this.outer;
    AudioItem audioItem = this.item;
    activity.trackInfoTitle = audioItem.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    Audio144451.access$5100(this.outer);
    outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
