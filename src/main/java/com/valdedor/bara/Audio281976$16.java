package com.valdedor.bara;

/**
 * Receives the metadata fetched for a track and shows it.
 */
final class Audio281976$16 implements MetadataFetchTask.TrackCallback
{
	final Audio281976 audio;
	final AudioItem audioItem;

	Audio281976$16(final Audio281976 soundService, final AudioItem trackAudioItem)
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
		switch (errorType)
		{
			// Only these two error types keep the returned HTML in lastBadHtml; every other type
			// is ignored.
			case -3:
			case -1:
				audio.lastBadHtml = badHtml;
				break;

			default:
				break;
		}
	}
}
