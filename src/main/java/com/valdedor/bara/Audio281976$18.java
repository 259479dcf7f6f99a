package com.valdedor.bara;

final class Audio281976$18 implements Runnable
{
	final Audio281976 audio;
	final AudioItem audioItem;

	Audio281976$18(final Audio281976 soundService, final AudioItem audioItem)
	{
		audio = soundService;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		// With no track details, only the title and description are filled; the other fields are
		// cleared to empty strings.
		audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.updateTrackDisplay();

		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.setupAdapter();

		audio.showingTrackInfo = true;
		audio.showDialog(2);

		return;
	}
}
