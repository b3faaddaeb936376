package com.welneto.bhagavatam.hindi;

final class Audio144449$18
	implements Runnable
{

	final Audio144449 outer;
	final AudioItem item;

	Audio144449$18(Audio144449 pOuter, AudioItem pItem)
	{
		outer = pOuter;
		item = pItem;
	}

	/**
	 * Shows dialog 2 with only the item's title and description. Every other track field is set to
	 * an empty string.
	 */
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio144449.access$5300(outer);
		Audio144449.access$5500(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio144449.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
