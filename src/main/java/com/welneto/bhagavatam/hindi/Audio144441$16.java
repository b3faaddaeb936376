/*
 * Load callback bound to one Audio144441 owner and one AudioItem: loaded results are passed on
 * together with the item through access$3300, while message text may be stored in owner.lastHtml.
 */
package com.welneto.bhagavatam.hindi;

final class Audio144441$16 implements com.welneto.bhagavatam.hindi.LiveMetadataTask.LoadCallback {

    Audio144441$16(final Audio144441 parent, final AudioItem item) {
owner = parent;
        this.item = item;
    }


    @Override
    public final void onLoaded(final LoadResult result) {
Audio144441.access$3300(owner, item, result);
    }


// Keep the text only for codes -3 and -1
    @Override
    public final void onMessage(final String html, final int reason) {
        // Any other reason code leaves the earlier lastHtml untouched.
        if ((reason == -3) || (reason == -1)) {
            owner.lastHtml = html;
        }
    }


    final Audio144441 owner;
    final AudioItem item;

}
