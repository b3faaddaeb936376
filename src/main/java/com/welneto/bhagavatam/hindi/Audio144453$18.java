package com.welneto.bhagavatam.hindi;

final class Audio144453$18 implements Runnable {
	final Audio144453 owner;
	final AudioItem item;

	Audio144453$18(Audio144453 mediaPlayActivity, final AudioItem item) {
		owner = mediaPlayActivity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Opens the info screen with only the item's title and description. Every other info field
		// is blanked.
		owner.removeDialog(3);

		owner.dismissProgressDialog();
		owner.updateControls();
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.launchTrackInfoActivity();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
