package com.elnobex.best.rock;

/**
 * Fills the track-info fields after the info loads, then swaps dialog 3 for dialog 2.
 */
final class Audio271328$17 implements TrackInfoListener {
    final Audio271328 this$0;
    final AudioItem val$a;

    Audio271328$17(Audio271328 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        this$0.removeDialog(3);

        Audio271328.access$5300(this$0);
        this$0.trackInfoName = val$a.name;
        // A null info still shows the dialog, with blank title, artist and album. Name and
        // description always come from the item.
        if (info != null) {
            this$0.trackInfoTitle = info.title;
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
        } else {
            this$0.trackInfoTitle = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$a.description;

        Audio271328.access$5100(this$0);
        // trackInfoReady must be set before showDialog(2) so the dialog sees the new values.
        this$0.trackInfoReady = true;
        Audio271328.access$5500(this$0);
        this$0.showDialog(2);
    }
}
