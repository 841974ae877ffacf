package com.elnobex.best.rock;

/**
 * Resolver callback bound to one AudioItem. A resolved result is passed to the activity together
 * with that item.
 */
final class Audio271328$16 implements TrackResolver.Callback {
    final Audio271328 this$0;
    final AudioItem val$a;

    Audio271328$16(Audio271328 audio, AudioItem item) {
        this$0 = audio;
        val$a = item;
    }

    @Override
    public final void onItemResolved(PlaylistResult pr) {
        Audio271328.access$3300(this$0, val$a, pr);
    }
 
    @Override
    public final void onErrorText(String errorText, int errorCode) {
        // Only codes -1 and -3 store the text as playbackErrorText. Any other error text is
        // dropped.
        switch (errorCode) {
            case -1:
            case -3:
                this$0.playbackErrorText = errorText;
                break;
            default:
                break;
        }
    }
}
