/*
 * Passes fetched stream metadata to the screen's showTrackInfo, together with the item it was
 * requested for.
 */
package com.valdedor.bara;

/**
 * Receives the metadata fetched for a track and shows it.
 */
final class Audio281978_TrackInfoCallback implements MetadataFetchTask.TrackCallback
{
	final Audio281978 audio;
	final AudioItem audioItem;

	Audio281978_TrackInfoCallback(final Audio281978 audio, final AudioItem audioItem)
	{
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackLoaded(final StreamMetadata streamMetadata)
	{
		audio.showTrackInfo(audioItem, streamMetadata);
	}

	@Override
	public final void onError(final String badHtml, final int errorType)
	{
		// Only HTTP and not-a-status-page errors store the returned HTML on the screen; other
		// error types are ignored, and this callback shows nothing on any error.
		switch (errorType)
		{
			case MetadataFetchTask.ERROR_HTTP:
			case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
				audio.lastBadHtml = badHtml;
				break;

			default:
				break;
		}
	}
}
