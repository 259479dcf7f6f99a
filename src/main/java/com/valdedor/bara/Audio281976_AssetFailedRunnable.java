/*
 * Fallback for a failed lookup: closes the progress dialog, stops the refresh animation and shows
 * the track info dialog with only the item's title and description.
 */
package com.valdedor.bara;

final class Audio281976_AssetFailedRunnable implements Runnable
{
	final Audio281976 audio;
	final AudioItem audioItem;

	Audio281976_AssetFailedRunnable(final Audio281976 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio281976.DIALOG_GETTING_TRACK_INFO);
		audio.stopRefreshAnimation();
		audio.resetTrackInfoScroll();

		audio.trackInfoTitle = audioItem.title;
		// Cleared so that no details from an earlier track stay in the dialog.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.setupAdapter();

		audio.showingTrackInfo = true;
		audio.showDialog(Audio281976.DIALOG_TRACK_INFO);
	}
}
