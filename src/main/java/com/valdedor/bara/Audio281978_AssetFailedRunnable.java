/*
 * Fallback for a failed lookup: closes the progress dialog, hides the refresh action and shows the
 * track info dialog with only the item's title and description.
 */
package com.valdedor.bara;

final class Audio281978_AssetFailedRunnable implements Runnable
{
	final Audio281978 audio;
	final AudioItem audioItem;

	Audio281978_AssetFailedRunnable(final Audio281978 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio281978.DIALOG_GET_TRACK_INFO);
		audio.hideRefreshAction();
		audio.resetTrackInfoScroll();

		audio.trackInfoTitle = audioItem.title;
		// Cleared so that no details from an earlier track stay in the dialog.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.refreshPlaylistView();

		audio.showingTrackInfo = true;
		audio.showDialog(Audio281978.DIALOG_TRACK_INFO);
	}
}
