/*
 * Runnable for one AudioItem that shows the item's title and description as track info on an
 * Audio144442, with artist, album, year and Shoutcast cleared, and then opens dialog 2. It removes
 * dialog 3 and calls access$5300 and access$5500 before setting fields, then access$5100 before
 * raising showingTrackInfo.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144442$18 implements Runnable {

    Audio144442$18(final Audio144442 parent, final AudioItem item) {
owner = parent;
        this.item = item;
    }


    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio144442.access$5300(owner);
        Audio144442.access$5500(owner);

// Set title and clear the other track details
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

// Set the description
        owner.trackInfoDescription = item.description;

        Audio144442.access$5100(owner);
        owner.showingTrackInfo = true;

// Notify user
        {
            owner.showDialog(2);
        }
    }


    final Audio144442 owner;
    final AudioItem item;

}
