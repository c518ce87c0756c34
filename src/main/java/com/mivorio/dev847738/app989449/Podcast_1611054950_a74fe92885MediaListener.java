/*
 * Callback tying an HTTP track-info lookup to one owner and one AudioItem: a result reaches
 * owner.showTrackInfo together with the bound item, while an error can only update
 * owner.lastCheckedHtml.
 */
package com.mivorio.dev847738.app989449;

final class Podcast_1611054950_a74fe92885MediaListener
	implements HttpMetadataTask.MediaListener
{
	final Podcast_1611054950_a74fe92885 owner;
	final AudioItem item;
	
	Podcast_1611054950_a74fe92885MediaListener(final Podcast_1611054950_a74fe92885 owner,
									 final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}
	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	/**
	 * Only codes -3 and -1 record the URL in lastCheckedHtml. Other codes are ignored.
	 */
	@Override
	public final void onError(final String url, int error)
	{
		if (error == -3 || error == -1)
			owner.lastCheckedHtml = url;
	}
}
