/*
 * Receives track info for one audio item, swaps dialog 3 for dialog 2, and fills the outer
 * object's track-info fields from the item and the returned info before the dialog is shown.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144452$17 implements InfoCallback {
	final Audio144452 outer;
	final AudioItem item;

	Audio144452$17(Audio144452 audio144452, AudioItem audioitem) {
		super();
		outer = audio144452;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio144452.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio144452.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio144452.access$5500(outer);
		outer.showDialog(2); 
	}
}
