package com.mivorio.dev847738.app989449;

final class Podcast_1611070417_01f515ed5b$15 implements HttpMetadataTask.MediaListener
{
	final Podcast_1611070417_01f515ed5b this$0;
	final AudioItem val$item;
	
	Podcast_1611070417_01f515ed5b$15(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b, AudioItem paramAudioItem)
	{
		this.this$0 = paramPodcast_1611070417_01f515ed5b;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this$0.showTrackInfo(val$item, info);
	}

	@Override
	public final void onError(String url, int errorId)
	{
		// Records the URL only for error ids -3 and -1. Other ids are ignored.
		if (errorId == -3 || errorId == -1)
			this$0.lastBadHtml = url;
	}
}
