package com.valdedor.bara;

/**
 * Removes dialog 3, then fills the track fields from the item and the loaded info. A null info
 * leaves artist, album and year empty. All fields are set before updateTrackViews and
 * showDialog(2), so the dialog shows the new values.
 */
final class Audio288340$17 implements TrackInfoListener {
    Audio288340$17(Audio288340 this$0, AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo sti) {
        this$0.removeDialog(3);
        this$0.resetTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if (sti != null) {
            this$0.trackInfoArtist = sti.artist;
            this$0.trackInfoAlbum = sti.album;
            this$0.trackInfoYear = sti.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackViews();
        this$0.showingTrackInfo = true;
        this$0.hideRefreshAction();
        this$0.showDialog(2);
    }

    final Audio288340 this$0;
    final AudioItem val$item;
}
