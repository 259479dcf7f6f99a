package com.valdedor.bara;

final class Audio281978$18 implements Runnable
{
	final Audio281978 audio;
	final AudioItem audioItem;

	Audio281978$18(final Audio281978 soundService, final AudioItem audioItem)
	{
		audio = soundService;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// With no track details, only the title and description are filled; the other fields are
		// cleared to empty strings before the view is refreshed.
		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.updateTrackDisplay();

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.refreshPlaylistView();

		audio.showingTrackInfo = true;
		audio.showDialog(2);

		return;
	}
}
