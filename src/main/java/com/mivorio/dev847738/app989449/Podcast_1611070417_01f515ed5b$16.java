package com.mivorio.dev847738.app989449;

final class Podcast_1611070417_01f515ed5b$16 implements MediaMetadataListener
{
	final Podcast_1611070417_01f515ed5b this$0;
	final AudioItem val$item;
	
	Podcast_1611070417_01f515ed5b$16(Podcast_1611070417_01f515ed5b paramPodcast_1611070417_01f515ed5b, AudioItem paramAudioItem)
	{
		this.this$0 = paramPodcast_1611070417_01f515ed5b;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		this$0.removeDialog(3);
		
		this$0.loadTask = null;
		this$0.pendingInfoItem = null;
		this$0.trackInfoTitle = val$item.title;
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			// With no metadata, these fields are blanked so values from a previously shown track
			// do not carry over.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared on this path, whether or not metadata was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		// Runs after the fields above are set, before the dialog is shown.
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.trackEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
