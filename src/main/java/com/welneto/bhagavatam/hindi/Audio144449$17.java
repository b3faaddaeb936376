package com.welneto.bhagavatam.hindi;

final class Audio144449$17
	implements InfoCallback
{

	final Audio144449 outer;
	final AudioItem item;

	Audio144449$17(Audio144449 pOuter, AudioItem pItem)
	{
		outer = pOuter;
		item = pItem;
	}

	@Override
	public final void onInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio144449.access$5300(outer);
		outer.trackInfoTitle = item.title;

		// A null result still shows dialog 2, with artist, album and year set to empty strings so
		// values from a previous track are not kept.
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio144449.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio144449.access$5500(outer);
		outer.showDialog(2);
	}
}
