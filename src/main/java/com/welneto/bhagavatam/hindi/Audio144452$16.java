package com.welneto.bhagavatam.hindi;

final class Audio144452$16 implements StreamInfoTask.DownloadListener {
	final Audio144452 outer;
	final AudioItem item;

	Audio144452$16(Audio144452 audio144452, AudioItem audioitem) {
		super();
		outer = audio144452;
		item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata streammetadata) {
		Audio144452.access$3300(outer, item, streammetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only the error codes -3 and -1 keep the page.
		if (errorCode == -3
				|| errorCode == -1) {
			// Other codes leave any previously kept page unchanged.
			outer.lastBadHtml = html;
		}
	}
}
