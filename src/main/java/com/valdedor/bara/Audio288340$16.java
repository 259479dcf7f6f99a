package com.valdedor.bara;

/**
 * Forwards fetched metadata to showTrackInfo for the item. Keeps the html only for error values -3
 * and -1; all other values are ignored.
 */
final class Audio288340$16 implements MetadataFetchTask.TrackCallback {
    Audio288340$16(Audio288340 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        this$0.showTrackInfo(val$item, metadata);
    }

    @Override
    public final void onError(String html, int errorValue) {
        switch (errorValue) {
            case -3:
            case -1:
                this$0.lastBadHtml = html;
                break;
            case -2:
                break;
        }
    }

    final Audio288340 this$0;
    final AudioItem val$item;
}
