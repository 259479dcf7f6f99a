package com.valdedor.bara;

final class Audio288385$16
	implements MetadataFetchTask.TrackCallback
{	final Audio288385 this$0;
	final AudioItem val$item;
	
	Audio288385$16(Audio288385 audio, AudioItem audioitem)
	{	this$0 = audio;
		val$item = audioitem;
	}
	
	/**
	 * Hands the fetched metadata for the captured item to the activity.
	 */
	@Override
	public final void onTrackLoaded(StreamMetadata streammetadata)
	{	this$0.showTrackInfo(val$item, streammetadata);
	}
	
	@Override
	public final void onError(String s, int i)
	{	switch(i)
		{
// Codes -3 and -1 both keep the text in lastBadHtml. Other codes are ignored.
case -3:

case -1:
	this$0.lastBadHtml = s;
	break;
		}
	}
}
