package com.valdedor.bara;

final class Audio288385$17
	implements TrackInfoListener
{	final Audio288385 this$0;
	final AudioItem val$item;
	
	Audio288385$17(Audio288385 audio, AudioItem audioitem)
	{	this$0 = audio;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{	this$0.removeDialog(3);
		this$0.stopRefreshAnimation();
		this$0.trackInfoTitle = val$item.title;
		// Without track info, the fields are blanked so no values from an earlier item stay shown.
		if(trackinfo != null)
		{	this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{	this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// The views are refreshed before the dialog is shown, so it opens with this item's data.
		this$0.refreshList();
		this$0.showingTrackInfo = true;
		this$0.updateTrackDisplay();
		this$0.showDialog(2);
	}
}
