/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast left blank.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144452$18 implements Runnable {
	final Audio144452 outer;
	final AudioItem item;

	Audio144452$18(Audio144452 audio144452, AudioItem audioitem) {
		super();
		outer = audio144452;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio144452.access$5300(outer);
		// Called here before the fields are set, unlike the track-info callback, which calls it
		// just before showing the dialog.
		Audio144452.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio144452.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2); 
	}
}
