package com.valdedor.bara;

/**
 * Shows the item's own title and description with artist, album, year and shoutcast cleared. The
 * fields are set before updateTrackViews and showDialog(2).
 */
final class Audio288340$18 implements Runnable {
    Audio288340$18(Audio288340 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.hideRefreshAction();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio288340 this$0;
    final AudioItem val$item;
}
