package com.welneto.bhagavatam.hindi;

final class Audio144447$16
        implements StreamInfoTask.DownloadListener {
    final Audio144447 audio;
    final AudioItem item;

    Audio144447$16(Audio144447 audio1, AudioItem audioitem) {
        audio = audio1;
        item = audioitem;
        
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio144447.access$3300(audio, item, metadata);
    }

    /**
     * Only response codes -3 and -1 keep the url in audio.lastHtml. Every other code is ignored.
     */
    @Override
    public final void onResponse(String url, int responseCode) {
        switch (responseCode) {
            case -3:
            case -1:
                audio.lastHtml = url;
                break;
        }
    }
}
