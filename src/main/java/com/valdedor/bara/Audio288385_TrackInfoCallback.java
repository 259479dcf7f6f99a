/*
 * Metadata fetch callback for one AudioItem: a successful load is forwarded with that item to
 * Audio288385.showTrackInfo, while an error only records the returned HTML on the activity.
 */
package com.valdedor.bara;

final class Audio288385_TrackInfoCallback
	implements MetadataFetchTask.TrackCallback
{	final Audio288385 audio;
	final AudioItem audioItem;
	
	Audio288385_TrackInfoCallback(Audio288385 audio, AudioItem audioItem)
	{	this.audio = audio;
		this.audioItem = audioItem;
	}
	
	/**
	 * Hands the fetched metadata for the captured item to the activity.
	 */
	@Override
	public final void onTrackLoaded(StreamMetadata streamMetadata)
	{	audio.showTrackInfo(audioItem, streamMetadata);
	}
	
	@Override
	public final void onError(String badHtml, int errorType)
	{	switch(errorType)
		{
// Codes -3 and -1 both keep the text in lastBadHtml. Other codes are ignored.
case MetadataFetchTask.ERROR_HTTP:

case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
	// Each such error overwrites the earlier value, and nothing is shown to the user from here.
	audio.lastBadHtml = badHtml;
	break;
		}
	}
}
