package com.valdedor.bara;

/**
 * Fills the track info fields from the received track details and shows the info dialog.
 */
final class Audio281978$17
	implements TrackInfoListener
{
	final Audio281978 audio;
	final AudioItem audioItem;

	Audio281978$17(final Audio281978 soundService, final AudioItem trackAudioItem)
	{
		audio = soundService;
		audioItem = trackAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed and the refresh action hidden before the fields are filled and
		// dialog 2 is shown.
		audio.removeDialog(3);
		audio.hideRefreshAction();

		audio.trackInfoTitle = audioItem.title;

		// With no track info, artist, album and year become empty strings, not null.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		// The playlist view is refreshed only after every trackInfo field has been set.
		audio.refreshPlaylistView();

		audio.showingTrackInfo = true;
		audio.updateTrackDisplay();
		audio.showDialog(2);

		return;
	}
}
