/*
 * Handles the result of a track-details lookup for an item. The title and description always come
 * from the item itself, while artist, album and year come from the result when there is one.
 */
package com.valdedor.bara;

/**
 * Fills the track info fields from the received track details and shows the info dialog.
 */
final class Audio281976_AssetInfoCallback
	implements TrackInfoListener
{
	final Audio281976 audio;
	final AudioItem audioItem;

	Audio281976_AssetInfoCallback(final Audio281976 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo)
	{
		audio.removeDialog(Audio281976.DIALOG_GETTING_TRACK_INFO);
		audio.stopRefreshAnimation();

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

		audio.setupAdapter();

		audio.showingTrackInfo = true;
		audio.resetTrackInfoScroll();
		audio.showDialog(Audio281976.DIALOG_TRACK_INFO);
	}
}
