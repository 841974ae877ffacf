package com.elnobex.best.rock;

/**
 * Used when no info is available. Only the item's name and description are shown, and the other
 * fields are blanked.
 */
final class Audio271328$18 implements Runnable {
    final Audio271328 this$0;
    final AudioItem val$a;

    Audio271328$18(Audio271328 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);

        Audio271328.access$5300(this$0);
        Audio271328.access$5500(this$0);
        this$0.trackInfoName = val$a.name;
        this$0.trackInfoTitle = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoComment = "";
        this$0.trackInfoDescription = val$a.description;

        Audio271328.access$5100(this$0);
        // Set before showDialog(2), matching the info-loaded path.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
