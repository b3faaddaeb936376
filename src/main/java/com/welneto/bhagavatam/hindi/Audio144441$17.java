/*
 * Track-info callback for one AudioItem that fills the owner's trackInfo fields and then shows
 * dialog 2. It removes dialog 3 first and takes the title and description from the item. Artist,
 * album and year come from the result and fall back to empty strings when the result is null,
 * while Shoutcast is always cleared.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144441$17 implements com.welneto.bhagavatam.hindi.TrackInfoCallback {

    Audio144441$17(final Audio144441 parent, final AudioItem item) {
owner = parent;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio144441.access$5300(owner);

// Set title
        owner.trackInfoTitle = item.title;
        
// Store track info
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        
// Set Shoutcast to blank
        owner.trackInfoShoutcast = "";

// Set the description
        owner.trackInfoDescription = item.description;

        Audio144441.access$5100(owner);
        owner.showingTrackInfo = true;
        // Here access$5500 runs after the fields are filled and the flag is raised, whereas
        // Audio144441$18 calls it before filling them.
        Audio144441.access$5500(owner);

// Notify user
        {
            owner.showDialog(2);
        }
    }


    final Audio144441 owner;
    final AudioItem item;

}
