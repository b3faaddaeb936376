/*
 * Once track info for an AudioItem arrives, fills the owning activity's info fields from the item
 * and the result, then shows the track-info screen and dialog.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144453$17 implements InfoCallback {
	final Audio144453 owner;
	final AudioItem item;

	Audio144453$17(Audio144453 mediaPlayActivity, final AudioItem item) {
		owner = mediaPlayActivity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);

		owner.dismissProgressDialog();
		owner.infoTitle = item.title;
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.launchTrackInfoActivity();
		owner.showingTrackInfo = true;
		owner.updateControls();
		owner.showDialog(2);
	}
}
