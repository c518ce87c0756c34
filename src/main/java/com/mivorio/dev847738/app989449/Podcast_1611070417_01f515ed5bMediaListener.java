/*
 * Callback tying an HTTP track-info lookup to one owner and one AudioItem: a result goes to
 * owner.showTrackInfo with the bound item, so the owner knows which item it belongs to.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611070417_01f515ed5bMediaListener implements HttpMetadataTask.MediaListener
{
	final Podcast_1611070417_01f515ed5b owner;
	final AudioItem item;
	
	Podcast_1611070417_01f515ed5bMediaListener(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b, AudioItem paramAudioItem)
	{
		this.owner = paramPodcast_1611070417_01f515ed5b;
		this.item = paramAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorId)
	{
		// Records the URL only for error ids -3 and -1. Other ids are ignored.
		if (errorId == -3 || errorId == -1)
			owner.lastBadHtml = url;
	}
}
