/*
 * Runnable bound to one Audio288385 and one AudioItem that closes dialog 3, stops the refresh
 * animation, fills the activity's track info fields and opens dialog 2.
 */
package com.valdedor.bara;

final class Audio288385_AssetFailedRunnable
	implements Runnable
{	final Audio288385 audio;
	final AudioItem audioItem;
	
	Audio288385_AssetFailedRunnable(Audio288385 audio, AudioItem audioItem)
	{	this.audio = audio;
		this.audioItem = audioItem;
	}
	
	/**
	 * Fallback when no track info is available: it shows only the item's own title and
	 * description, with every other field blank.
	 */
	@Override
	public final void run()
	{	audio.removeDialog(3);
		audio.stopRefreshAnimation();
		// The dialog scroll is reset before the fields are set, so nothing stale is reused for this
		// item.
		audio.resetTrackInfoScroll();
		audio.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast are set to "" rather than left alone, since the
		// activity keeps these fields between items.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// refreshList runs after every field is set, so it reads only this item's values.
		audio.refreshList();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
