package com.valdedor.bara;

final class Audio288385$18
	implements Runnable
{	final Audio288385 this$0;
	final AudioItem val$item;
	
	Audio288385$18(Audio288385 audio, AudioItem audioitem)
	{	this$0 = audio;
		val$item = audioitem;
	}
	
	/**
	 * Fallback when no track info is available: it shows only the item's own title and
	 * description, with every other field blank.
	 */
	@Override
	public final void run()
	{	this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		// The dialog scroll is reset before the fields are set, so nothing stale is reused for this
		// item.
		this$0.updateTrackDisplay();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
