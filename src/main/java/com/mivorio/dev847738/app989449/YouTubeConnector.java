/*
 * Loads video lists from the YouTube Data API v3 and inserts each video as a row in
 * YouTubeContract.Videos through a ContentResolver. loadChannelVideos looks up a channel's uploads
 * playlist and passes it to loadPlaylistVideos; searchVideos runs a keyword search instead. Both
 * page through results, with page sizes from computeMaxResults. For each channel id, two private
 * SharedPreferences files keep the next page token and an item limit, so a later call with isNew
 * set continues from the stored token. Failures become numbered codes through setError, which
 * fills errorMessage and errorCode, and the loader then returns false.
 */
package com.mivorio.dev847738.app989449;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** Support class for connection to YouTube data service */
// YouTube V3 Data API
public final class YouTubeConnector {

	/**
	 * Item limit for a channel that has no stored value; getMaxItems falls back to it.
	 */
	private static int defaultMaxItems = 50; 
	/** Setting (default preferences) with the root URL of the YouTube Data API; the real service if unset */
	static final String ROOT_URL_SETTING = "youtube_root_url";
	
	private Context context;
	/**
	 * Client built once in the constructor; all three loaders send their requests through it.
	 */
	com.google.api.services.youtube.YouTube youTube;
	private long lastChannelId = -1;
	/**
	 * Empty until setError runs; after that it holds the localized error text with the code in
	 * parentheses, e.g. "... (52)".
	 */
	String errorMessage;
	/**
	 * Last code above zero passed to setError; 0 means none has been recorded.
	 */
	private int errorCode = 0;

	/**
	 * Builds the API client with a request initializer that does nothing. The root URL comes from
	 * the default preferences under ROOT_URL_SETTING, else the library's default root URL.
	 */
	public YouTubeConnector(Context context) {
		this.context = context;
		this.errorMessage = "";
		this.errorCode = 0;

		// YT Data V3
		com.google.api.services.youtube.YouTube.Builder builder = new com.google.api.services.youtube.YouTube.Builder(
				new com.google.api.client.http.javanet.NetHttpTransport(),
				new com.google.api.client.json.gson.GsonFactory(),
				new com.google.api.client.http.HttpRequestInitializer() {
					// Requests pass through unchanged; the loaders set the API key on each request
					// themselves.
					@Override
					public void initialize(com.google.api.client.http.HttpRequest request) throws IOException {
					}
				}
				).setApplicationName("com.mivorio.dev847738.app989449")
				.setRootUrl(PreferenceManager.getDefaultSharedPreferences(context).getString(ROOT_URL_SETTING,
						com.google.api.services.youtube.YouTube.DEFAULT_ROOT_URL));
		youTube = builder.build();
		
		if (youTube == null) {
			setError(50); // problem with youtube service setup
		}
	}

	/**
	 * Page size for the next request. A first page (null or empty token) is always 50, the API's
	 * cap. Later pages of a full load ask for the remainder, maxItems - count, capped at 50:
	 * maxItems 120 with count 100 gives 20, and a remainder of zero or less gives 10. An isNew
	 * load that has a token asks for 10.
	 */
	private static long computeMaxResults(boolean isNew, String nextPageToken, int count, int maxItems) {
		if (nextPageToken == null || nextPageToken.isEmpty()) {
			return 50; // limit of YouTube API
		}
		long maxResults = 50;
		if (!isNew) {
			 maxResults = maxItems - count;
			if (maxResults >= 50) {
				// limit of YouTube API
				maxResults = 50;
			} else if (maxItems > count) { // not loaded enough
				// Do nothing, maxResults has already correct value
			} else { // Always loading at least 10 videos
				maxResults = 10;
			}
		} else {
			// If new, load 10 videos at a time
			maxResults = 10;
		}
		return maxResults;
	}

	/** Loads videos from YouTube "search" channel to device */
	final boolean searchVideos(Uri uri, long channelId, ContentResolver cr, boolean isNew) {
		if (uri == null) {
			return false;
		}
		// Read API query parameters
		String strPart = uri.getQueryParameter("part");
		// Defaults: part "snippet" and a fields mask limited to what insertVideo needs plus the
		// paging data.
		if (strPart == null || strPart.equals("")) {
			strPart = "snippet";
		}
		String strFields = uri.getQueryParameter("fields");
		if (strFields == null || strFields.equals("")) {
			strFields = "items(id/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
		}
		String strQuery = uri.getQueryParameter("q");
		// A missing query or key sets code 52 and returns false before any network call.
		if (strQuery == null || strQuery.equals("")) {
			// No query to search, cannot continue
			setError(52);
			return false;
		}
		String strKey = uri.getQueryParameter("key");
		if (strKey == null || strKey.equals("")) {
			setError(52); // youtube API key not set
			return false;
		}
		// The stored limit for this channel (the default when none is saved) caps how many items
		// this call counts.
		int maxItems = getMaxItems(context, channelId);
		try {
			// YouTube V3 API
			com.google.api.services.youtube.YouTube.Search.List search = youTube.search().list(strPart);
			search.setKey(strKey);
			search.setQ(strQuery);
			search.setType("video");
			search.setFields(strFields);
			String nextPageToken = null;
			// Only an isNew load resumes from the stored page token; a full load starts at the
			// first page with null.
			if (isNew) {
				nextPageToken = getNextPageToken(context, channelId);
			}
			boolean usedToken = nextPageToken != null;
			// When no token is stored for an isNew load, nothing is fetched and the method reports
			// success.
			if (isNew && nextPageToken == null) {
				// If new, quit instantly if no next page exists
				return true;
			}
			boolean loaded = false;
			int count = 0;
			int totalResults = 0;
			int resultsPerPage = 0;
			// Each pass fetches one page, inserts every item on it and takes the next token. The
			// loop continues only while a token exists, fewer than maxItems are counted and isNew
			// is false, so an isNew load fetches one page unless it restarts.
			do {
				search.setPageToken(nextPageToken);
				search.setMaxResults(computeMaxResults(isNew, nextPageToken, count, maxItems));
				com.google.api.services.youtube.model.SearchListResponse response = search.execute();
				if (response != null) {
					List<com.google.api.services.youtube.model.SearchResult> result = response.getItems();
					int itemCount = 0;
					if (result != null && !result.isEmpty()) {
						for (com.google.api.services.youtube.model.SearchResult video : result) {
							// getId, getSnippet and getPublishedAt are used without null checks;
							// if any of them returns null, the exception is caught by the
							// Throwable handler and becomes code 99.
							insertVideo(cr, channelId,
									video.getId().getVideoId(),
									video.getSnippet().getTitle(),
									video.getSnippet().getDescription(),
									video.getSnippet().getPublishedAt().toStringRfc3339(),
									getThumbnailUrl(video.getSnippet().getThumbnails()));
							loaded = true;
						}
						itemCount = result.size();
						count = count + itemCount;
					} else {
						// An empty page still counts as loaded, so the method can return true
						// without inserting any rows.
						loaded = true;
					}
					com.google.api.services.youtube.model.PageInfo pageInfo = response.getPageInfo();
					if (pageInfo != null) {
						totalResults = pageInfo.getTotalResults();
						resultsPerPage = pageInfo.getResultsPerPage();
						// Count is clamped to a positive total, e.g. 60 counted against 55 total
						// becomes 55; this value later feeds saveMaxItems.
						if (count > totalResults && totalResults > 0) {
							// Handle too long requests nicely
							count = totalResults;
						}
					}
					nextPageToken = response.getNextPageToken();

					// A stored token that yields nothing: restart from the first page
					if (isNew && usedToken && itemCount == 0 && nextPageToken == null) {
						nextPageToken = "";
						isNew = false;
					}
				}
			} while (nextPageToken != null && count < maxItems && !isNew);
			if (isNew) {
				// Remember how many items to load next time
				saveMaxItems(count, maxItems, resultsPerPage, totalResults, channelId);
			}
			// The final token is stored even when null, so the next isNew call either continues
			// from here or returns at once.
			putNextPageToken(context, channelId, nextPageToken);
			
			return loaded;
		} catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
			// API errors get specific codes in handleApiError; other I/O errors and any other
			// throwable give 99. All three cases reach the final return false.
			handleApiError(e);
		} catch (java.io.IOException e) {
			// Unknown error
			setError(99);
		} catch (Throwable t) {
			// Unknown error
			setError(99);
		}
		return false;
	}
	
	/** Loads videos from YouTube "playlists" to device */
	final boolean loadPlaylistVideos(Uri uri, long channelId, ContentResolver cr, boolean isNew) {
		// Same paging, token and limit flow as searchVideos, but over the items of one playlist;
		// video ids come from snippet.resourceId.
		if (uri == null) {
			return false;
		}
		// Read API query parameters
		String strPart = uri.getQueryParameter("part");
		if (strPart == null || strPart.equals("")) {
			strPart = "snippet";
		}
		String strFields = uri.getQueryParameter("fields");
		if (strFields == null || strFields.equals("")) {
			strFields = "items(snippet/resourceId/videoId,snippet/publishedAt,snippet/title,snippet/description,snippet/thumbnails),nextPageToken,pageInfo";
		}
		String strPlaylistId = uri.getQueryParameter("playlistId");
		// A missing playlistId or key sets code 52 and returns false before any request.
		if (strPlaylistId == null || strPlaylistId.equals("")) {
			// No playlist to load, cannot continue
			setError(52);
			return false;
		}
		String strKey = uri.getQueryParameter("key");
		if (strKey == null || strKey.equals("")) {
			setError(52); // youtube API key not set
			return false;
		}
		int maxItems = getMaxItems(context, channelId);
		try {
			// YouTube V3 API
			com.google.api.services.youtube.YouTube.PlaylistItems.List playlist = youTube.playlistItems().list(strPart);
			playlist.setPlaylistId(strPlaylistId);
			playlist.setKey(strKey);
			playlist.setFields(strFields);
			String nextPageToken = null;
			
			if (isNew) {
				nextPageToken = getNextPageToken(context, channelId);
			}
			boolean usedToken = nextPageToken != null;
			if (isNew && nextPageToken == null) {
				// If new, quit instantly if no next page exists
				return true;
			}
			boolean loaded = false;
			int count = 0;
			int totalResults = 0;
			int resultsPerPage = 0;
			do {
				playlist.setPageToken(nextPageToken);
				// Maximum is 50 (limit of YouTube API)
				playlist.setMaxResults(computeMaxResults(isNew, nextPageToken, count, maxItems));
				com.google.api.services.youtube.model.PlaylistItemListResponse response = playlist.execute();
				if (response != null) {
					List<com.google.api.services.youtube.model.PlaylistItem> result = response.getItems();
					int itemCount = 0;
					if (result != null && !result.isEmpty()) {
						for (com.google.api.services.youtube.model.PlaylistItem video : result) {
							insertVideo(cr, channelId, video.getSnippet().getResourceId().getVideoId(), video.getSnippet().getTitle(),
									video.getSnippet().getDescription(), video.getSnippet().getPublishedAt().toStringRfc3339(), getThumbnailUrl(video.getSnippet().getThumbnails()));
							loaded = true;
						}
						itemCount = result.size();
						count = count + itemCount;
					} else {
						loaded = true;
					}
					com.google.api.services.youtube.model.PageInfo pageInfo = response.getPageInfo();
					if (pageInfo != null) {
						totalResults = pageInfo.getTotalResults();
						resultsPerPage = pageInfo.getResultsPerPage();
						if (count > totalResults && totalResults > 0) {
							// Handle too long requests nicely
							count = totalResults;
						}
					}
					nextPageToken = response.getNextPageToken();

					// A stored token that yields nothing: restart from the first page
					if (isNew && usedToken && itemCount == 0 && nextPageToken == null) {
						nextPageToken = "";
						isNew = false;
					}
				}
			} while (nextPageToken != null && count < maxItems && !isNew);
			if (isNew) {
				// Remember how many items to load next time
				saveMaxItems(count, maxItems, resultsPerPage, totalResults, channelId);
			}
			// The token is stored after every run, null included, exactly as in searchVideos.
			putNextPageToken(context, channelId, nextPageToken);
			return loaded;
		} catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
			handleApiError(e);
		} catch (java.io.IOException e) {
			// Unknown error
			setError(99);
		} catch (Throwable t) {
			// Unknown error
			setError(99);
		}
		return false;
	}

	/**
	 * Raises the stored limit by one page for the next load, to maxItems + resultsPerPage. When
	 * that passes a known total, the total is rounded down to whole pages and one page is added:
	 * maxItems 50, 10 per page and 33 total give 60 > 33, so 3*10 + 10 = 40.
	 */
	private void saveMaxItems(int count, int maxItems, int resultsPerPage,
			int totalResults, long chnId) {
		// If nothing was counted, the stored limit stays as it was.
		if (count <= 0) {
			// No items loaded
			return;
		}
		// Normalize maxItems to large enough multiples of resultsPerPage
		int temp = maxItems + resultsPerPage;
		if (temp > totalResults && totalResults > 0 && resultsPerPage > 0) {
			temp = (totalResults / resultsPerPage * resultsPerPage) + resultsPerPage;
		}
		putMaxItems(context, chnId, temp);
	}

	/**
	 * Tokens live in their own private preferences file, keyed by channel id as text, and apply
	 * writes them in the background. A null or empty key is ignored.
	 */
	private static void putNextPageToken(Context context, String key, String value) {
		if (context == null || key == null || key.length() <= 0) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev847738.app989449.YouTubeConnector.nextPageTokens", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, value);
				editor.apply();
			}
		}
	}

	/**
	 * Returns null when nothing is stored or when context or key is missing; the loaders read null
	 * as no page to resume.
	 */
	private static String getNextPageToken(Context context, String key) {
		String result = null;
		if (context == null || key == null || key.length() <= 0) {
			return result;
		}
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev847738.app989449.YouTubeConnector.nextPageTokens", Context.MODE_PRIVATE);
		if (settings != null) {
			result = settings.getString(key, result);
		}
		return result;
	}

	/**
	 * String.valueOf turns channel id 7 into key "7"; reads and writes use the same conversion, so
	 * their keys match.
	 */
	private static void putNextPageToken(Context context, long chnId, String value) {
		String key = String.valueOf(chnId);
		putNextPageToken(context, key, value);
	}

	private static String getNextPageToken(Context context, long chnId) {
		String key = String.valueOf(chnId);
		return getNextPageToken(context, key);
	}

	/**
	 * Limits are kept in a separate preferences file from tokens, under the same channel id keys.
	 */
	private static void putMaxItems(Context context, String key, int value) {
		if (context == null || key == null || key.length() <= 0) {
			return;
		}
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev847738.app989449.YouTubeConnector.maxItems", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt(key, value);
				editor.apply();
			}
		}
	}

	/**
	 * Falls back to defaultMaxItems when no value is stored or when context or key is missing.
	 */
	private static int getMaxItems(Context context, String key) {
		int result = defaultMaxItems; // default is 50
		if (context == null || key == null || key.length() <= 0) {
			return result;
		}
		SharedPreferences settings = context.getSharedPreferences(
				"com.mivorio.dev847738.app989449.YouTubeConnector.maxItems", Context.MODE_PRIVATE);
		if (settings != null) {
			result = settings.getInt(key, result);
		}
		return result;
	}

	/**
	 * These long-keyed versions are package-visible, so other code in the package can read or set
	 * a channel's limit.
	 */
	static void putMaxItems(Context context, long chnId, int value) {
		String key = String.valueOf(chnId);
		putMaxItems(context, key, value);
	}

	static int getMaxItems(Context context, long chnId) {
		String key = String.valueOf(chnId);
		return getMaxItems(context, key);
	}

	/** Loads videos from userChannel (YouTube playlist) to device */
	final boolean loadChannelVideos(Uri uri, long channelId, ContentResolver cr, boolean isNew) {
		// Read API query parameters
		boolean result = false;
		// Works in two steps: a channels request finds the uploads playlist, then
		// loadPlaylistVideos loads it. The return value is that call's result, or false if the
		// first step fails.
		if (uri == null) {
			return result;
		}
		String strPart = uri.getQueryParameter("part");
		if (strPart == null || strPart.equals("")) {
			strPart = "contentDetails";
		}
		String strFields = uri.getQueryParameter("fields");
		if (strFields == null || strFields.equals("")) {
			strFields = "items/contentDetails/relatedPlaylists/uploads";
		}
		String strUname = uri.getQueryParameter("forUsername");
		String strChannelid = uri.getQueryParameter("id");
		// Either forUsername or id is enough; if both are given, both are set on the request.
		if ((strUname == null || strUname.equals(""))
				&& (strChannelid == null || strChannelid.equals(""))) {
			// No channel to search, cannot continue
			setError(52);
			return result;
		}
		String strKey = uri.getQueryParameter("key");
		if (strKey == null || strKey.equals("")) {
			setError(52); // youtube API key not set
			return result;
		}
		try {
			// YouTube V3 API
			com.google.api.services.youtube.YouTube.Channels.List channel = youTube.channels().list(strPart);
			if (strUname != null && !strUname.equals("")) {
				channel.setForUsername(strUname);
			}
			if (strChannelid != null && !strChannelid.equals("")) {
				channel.setId(strChannelid);
			}
			channel.setKey(strKey);
			channel.setFields(strFields);
			com.google.api.services.youtube.model.ChannelListResponse response = channel.execute();
			if (response != null) {
				List<com.google.api.services.youtube.model.Channel> result2 = response.getItems();
				if (result2 != null && !result2.isEmpty()) {
					// Only the first channel in the response is used.
					String upl = result2.get(0).getContentDetails().getRelatedPlaylists().getUploads();
					if (upl != null && !upl.equals("")) {
						// Combine API query parameters
						String strFullYoutubeUrl = "https://www.googleapis.com/youtube/v3/playlistItems?";
						strFullYoutubeUrl += "&playlistId=" + upl;
						strFullYoutubeUrl += "&key=" + strKey;
						Uri uri2 = Uri.parse(strFullYoutubeUrl);
						if (uri2 != null) {
							result = loadPlaylistVideos(uri2, channelId, cr, isNew);
						}
					} else {
						setError(56); // uploads playlist ID missing
					}
				} else {
					setError(55); // channel not found
				}
			}
		} catch (com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
			handleApiError(e);
		} catch (java.io.IOException e) {
			// Unknown error
			setError(99);
		} catch (Throwable t) {
			// Unknown error
			setError(99);
		}
		return result;
	}

	/** Adds a YouTube video to the device's database */
	private static void insertVideo(ContentResolver cr, long chnId, String id,
			String title, String desc, String date, String thumb) {
		// Builds one row; each null text value is stored as an empty string, so every column gets
		// a value.
		ContentValues vals = new ContentValues();
		vals.put("channel_id", chnId);
		if (id != null) {
			vals.put("video_id", id);
		} else {
			vals.put("video_id", "");
		}
		if (title != null) {
			vals.put("title", title);
		} else {
			vals.put("title", "");
		}
		if (desc != null) {
			vals.put("description", desc);
		} else {
			vals.put("description", "");
		}
		if (date != null) {
			vals.put("pubdate", date);
		} else {
			vals.put("pubdate", "");
		}
		if (thumb != null) {
			vals.put("thumb", thumb);
		} else {
			vals.put("thumb", "");
		}
		// This method does not look for an existing row with the same video_id before inserting.
		cr.insert(YouTubeContract.Videos.CONTENT_URI, vals); // Return unused
	}

	/** Handles YouTube data access problem */
	final void setError(int code) {
		// The message is rebuilt from the string resource on every call. A code of 0 or less
		// leaves the message without a number and keeps the previous errorCode.
		errorMessage = context.getResources().getString(R.string.youtube_data_error);
		if (code > 0) {
			errorMessage = errorMessage + " (" + code + ")";
			errorCode = code;
		}
	}
	
	/**
	 * Converts YouTube's {@link com.google.api.client.googleapis.json.GoogleJsonResponseException} into our error code support
	 * Updates error message text to include help on listed errors
	 */
	private void handleApiError(com.google.api.client.googleapis.json.GoogleJsonResponseException e) {
		// The first recognised reason wins; if none is recognised, or the body is no JSON error and
		// so gives no details, the code stays 99.
		int code = 99;
		Iterator<com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo> iterator = e.getDetails() == null
				? java.util.Collections.<com.google.api.client.googleapis.json.GoogleJsonError.ErrorInfo>emptyIterator()
				: e.getDetails().getErrors().iterator();
		// Example: reasons "rateLimit" then "quotaExceeded" give 58, because the first is not
		// recognised and the loop moves on.
		while (iterator.hasNext()) {
			String r = iterator.next().getReason();
			// Reasons are compared exactly, so case matters.
			if (r.equals("keyInvalid")) {
                code = 53; // Key is invalid
                break;
            } else if (r.equals("playlistNotFound")) {
            	code = 54; // Playlist not found
            	break;
            } else if (r.equals("playlistItemsNotAccessible")) {
            	code = 57; // Playlist items not accessible
            	break;
            } else if (r.equals("quotaExceeded")) {
            	code = 58; // Access quota exceeded
            	break;
            } else if (r.equals("accessNotConfigured")) {
            	code = 59; // API access not configured
            	break;
            }
		}
		setError(code);
	}

	/**
	 * Picks maxres, then high, then default; medium and standard are never used. Returns null when
	 * none is present, and insertVideo then stores an empty string.
	 */
	private static String getThumbnailUrl(com.google.api.services.youtube.model.ThumbnailDetails thumbnails) {
		String url = null;
		if (thumbnails != null) {
			com.google.api.services.youtube.model.Thumbnail td = thumbnails.getMaxres();
			if (td == null) {
				td = thumbnails.getHigh();
			}
			if (td == null) {
				td = thumbnails.getDefault();
			}
			if (td != null) {
				url = td.getUrl();
			}
		}
		return url;
	}
}
