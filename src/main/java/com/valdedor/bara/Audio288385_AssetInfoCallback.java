/*
 * Track info listener bound to one Audio288385 and one AudioItem: it closes dialog 3, stops the
 * refresh animation and copies the loaded artist, album and year, with the item's own title and
 * description, into the activity before opening dialog 2.
 */
package com.valdedor.bara;

final class Audio288385_AssetInfoCallback
	implements TrackInfoListener
{	final Audio288385 audio;
	final AudioItem audioItem;
	
	Audio288385_AssetInfoCallback(Audio288385 audio, AudioItem audioItem)
	{	this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{	audio.removeDialog(3);
		audio.stopRefreshAnimation();
		audio.trackInfoTitle = audioItem.title;
		// Without track info, the fields are blanked so no values from an earlier item stay shown.
		if(trackInfo != null)
		{	audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{	audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Shoutcast is blank whether or not track info arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// The views are refreshed before the dialog is shown, so it opens with this item's data.
		audio.refreshList();
		audio.showingTrackInfo = true;
		// Here the scroll is reset after refreshList, not before the fields are set as in the
		// asset-failed runnable.
		audio.resetTrackInfoScroll();
		audio.showDialog(2);
	}
}
