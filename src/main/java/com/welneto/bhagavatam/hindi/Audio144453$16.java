package com.welneto.bhagavatam.hindi;

final class Audio144453$16 implements MetadataDownloader.DownloadListener {
	final Audio144453 owner;
	final AudioItem item;

	Audio144453$16(Audio144453 mediaPlayActivity, final AudioItem item) {
		owner = mediaPlayActivity;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		owner.showTrackMetadata(this.item, streamMetadata);
	}

	@Override
	public final void onResponse(String headers, int code) {
		// Only codes -3 and -1 keep the response headers in owner.lastHtml. All other codes are
		// ignored.
		switch (code) {
			case -3:
			case -1:
				owner.lastHtml = headers;
				break;
		}
	}
}
