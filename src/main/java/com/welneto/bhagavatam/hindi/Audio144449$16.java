package com.welneto.bhagavatam.hindi;

final class Audio144449$16
	implements StreamInfoTask.DownloadListener
{

	final Audio144449 outer;
	final AudioItem item;

	Audio144449$16(Audio144449 pOuter, AudioItem pItem)
	{
		outer = pOuter;
		item = pItem;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata)
	{
		Audio144449.access$3300(outer, item, metadata);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only codes -1 and -3 keep the returned HTML on outer. Other codes are ignored.
		if(code == -1 || code == -3) {
			outer.lastHtml = html;
		}
	}
}
