/*
 * Passes track info for one AudioItem on to the owner's showTrackInfo; for error codes -3 and -1
 * it keeps the HTML text in lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev847738.app989449;

final class TrackInfoListener implements HttpMetadataTask.MediaListener
{
	final Podcast_1611071720_d6e99d30d5 owner;
	final AudioItem item;
	
	TrackInfoListener(Podcast_1611071720_d6e99d30d5 self, AudioItem audioItem)
	{
		owner = self;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String htmlText, int code)
	{
		if (code == -3|| code == -1)
			owner.lastBadHtml = htmlText;
	}
}
