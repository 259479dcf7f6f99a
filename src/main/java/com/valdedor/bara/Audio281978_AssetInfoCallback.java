/*
 * Handles the result of a track-details lookup for an item. The title and description always come
 * from the item itself, while artist, album and year come from the result when there is one.
 */
package com.valdedor.bara;

/**
 * Fills the track info fields from the received track details and shows the info dialog.
 */
final class Audio281978_AssetInfoCallback
	implements TrackInfoListener
{
	final Audio281978 audio;
	final AudioItem audioItem;

	Audio281978_AssetInfoCallback(final Audio281978 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		audio.removeDialog(Audio281978.DIALOG_GET_TRACK_INFO);
		audio.hideRefreshAction();

		audio.trackInfoTitle = audioItem.title;

		// A null result is treated like a failed lookup: the three detail fields are blanked
		// rather than left null.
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

		// Shoutcast stays empty on this path whatever the result.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;

		audio.refreshPlaylistView();

		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(Audio281978.DIALOG_TRACK_INFO);
	}
}
