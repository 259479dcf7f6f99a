package com.valdedor.bara;

/**
 * Receives the metadata fetched for a track and shows it.
 */
final class Audio281978$16 implements MetadataFetchTask.TrackCallback
{
	final Audio281978 audio;
	final AudioItem audioItem;

	Audio281978$16(final Audio281978 soundService, final AudioItem trackAudioItem)
	{
		audio = soundService;
		audioItem = trackAudioItem;
	}

	@Override
	public final void onTrackLoaded(final StreamMetadata streamMetadata)
	{
		audio.showTrackInfo(audioItem, streamMetadata);
	}

	@Override
	public final void onError(final String badHtml, final int errorType)
	{
		// Only these two error types keep the returned HTML in lastBadHtml; every other type is
		// ignored.
		switch (errorType)
		{
			case -3:
			case -1:
				audio.lastBadHtml = badHtml;
				break;

			default:
				break;
		}
	}
}
