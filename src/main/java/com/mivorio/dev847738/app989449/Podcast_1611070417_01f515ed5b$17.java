package com.mivorio.dev847738.app989449;

final class Podcast_1611070417_01f515ed5b$17 implements Runnable
{
	final Podcast_1611070417_01f515ed5b this$0;
	final AudioItem val$item;
	
	Podcast_1611070417_01f515ed5b$17(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b, AudioItem paramAudioItem)
	{
		this.this$0 = paramPodcast_1611070417_01f515ed5b;
		this.val$item = paramAudioItem;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);

		this$0.loadTask = null;
		this$0.pendingInfoItem = null;
		// Shows only the item's own title and description. Artist, album and year are blanked.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The event label tells this path apart from the MediaMetadata path.
		Analytics.trackEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
