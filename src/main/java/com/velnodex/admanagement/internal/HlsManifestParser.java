/*
 * Extracts playback and analytics URLs from an HLS master playlist into a PlaylistPayload. parse
 * checks the text with checkParameters, then parseManifestLines collects the quoted analytics,
 * pause and SDK master URLs, plus the first variant URI after a stream-info tag. If a usable
 * master URL was found, it becomes the location. Otherwise buildPlaybackUrl pulls the session
 * identifier and URL parts from the variant URI, and updateLocationPath rebuilds the location from
 * them. Each call works on a fresh instance whose map becomes the payload, with 2700 as the
 * intersegment timeout.
 */
package com.velnodex.admanagement.internal;

import android.text.TextUtils;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.util.YoLog;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @exclude
 *
 * Provides functionality to parse an HLS manifest. The HLS manifest is in the form of a text
 * document.
 */
public final class HlsManifestParser
{
	public static final String PAYLOADFIRSTLEVEL = "FIRSTLEVELPLAYLIST";
	public static final String EXTM3U = "#EXTM3U";
	public static final String EXT_X_STREAM_INF = "#EXT-X-STREAM-INF";
	public static final String EXT_X_VELNODEX_ANALYTICS_URL = "#EXT-X-VELNODEX-ANALYTICS-URL";
	public static final String EXT_X_VELNODEX_PAUSE = "#EXT-X-VELNODEX-PAUSE";
	public static final String EXT_X_VELNODEX_SDK_MASTER_URL = "#EXT-X-VELNODEX-SDK-MASTER-URL";

	private static final Pattern YOJS_PATTERN = Pattern.compile("yo.js=([^&]+)");
	private static final Pattern JSESSION_PATTERN = Pattern.compile(";jsessionid=([^?]+)");

	private final Map<String,String> mData = new HashMap<>();

	private HlsManifestParser()
	{
	}

	/**
	 * @param hlsManifest the text document that will be parsed
	 * @return an object containing all parsed data
	 */
	public static PlaylistPayload parse(String hlsManifest)
	{
		HlsManifestParser parser = new HlsManifestParser();
		if (checkParameters(hlsManifest))
		{
			parser.parseManifestLines(hlsManifest);
			if (!parser.retrieveMasterUrl())
				parser.buildPlaybackUrl();

			// The payload is returned even when no session identifier was found, leaving
			// SESSIONIDENTIFIER null and LOCATION as the raw variant line.
			return new PlaylistPayload(parser.mData, 2700);
		}
		else return null;
	}

	private void parseManifestLines(String hlsManifest)
	{
		// The pattern accepts \n or \r\n breaks and folds runs of newlines into one split, so most
		// blank lines never reach the loop.
		String[] manLines = hlsManifest.split("\\r?\\n+");

		// Allow the parser to remember a state tag i.e. #EXT-X-STREAM-INF
		boolean isExtXStreamInf = false;

		for (String thisLine : manLines)
		{
			thisLine = thisLine.trim();

			if (thisLine.startsWith("#"))
			{
				// Tags without a colon are skipped, so a bare #EXT-X-STREAM-INF line does not set
				// the stream-info state.
				int colonPos = thisLine.indexOf(':');
				if (colonPos == -1)
					continue;

				String payload = thisLine.substring(colonPos + 1);

				String header = thisLine.substring(0, colonPos);

				// Headers are matched by containment, and every double quote is stripped from the
				// value.
				if (header.contains(EXT_X_VELNODEX_ANALYTICS_URL))
				{
					mData.put("ANALYTICURL", payload.replace("\"", "") );
				}
				else if (header.contains(EXT_X_VELNODEX_PAUSE))
				{
					mData.put("PAUSEURL", payload.replace("\"", "") );
				}
				else if (header.contains(EXT_X_VELNODEX_SDK_MASTER_URL))
				{
					mData.put("MASTERURL", payload.replace("\"", ""));
				}
				else if (header.contains(EXT_X_STREAM_INF))
				{
					isExtXStreamInf = true;
				}
			}
			else if (isExtXStreamInf && !thisLine.isEmpty() && mData.get(PAYLOADFIRSTLEVEL) == null)
			{
				mData.put(PAYLOADFIRSTLEVEL, thisLine);
				mData.put("LOCATION", thisLine);
				isExtXStreamInf = false;
			}
		}
	}

	private boolean retrieveMasterUrl()
	{
		String masterUrl = mData.get("MASTERURL");
		// A master URL counts only when HttpConnection.getUrl returns non-null; it then replaces
		// LOCATION and parse skips buildPlaybackUrl, so no session identifier is extracted.
		boolean urlValid = masterUrl != null && HttpConnection.getUrl(masterUrl) != null;
		if (urlValid)
		{
			mData.put("LOCATION", masterUrl);
		}
		else if (masterUrl != null)
			YoLog.w(Constant.getLogTag(), "Master Url invalid in HLS manifest:" + masterUrl );	

		return urlValid;
	}

	private void buildPlaybackUrl()
	{
		String location = mData.get("LOCATION");
		if (location != null)
		{
			URL locUrl = HttpConnection.getUrl(location);
			Matcher yoJsMatcher = YOJS_PATTERN.matcher(location);
			Matcher jsessionMatcher = JSESSION_PATTERN.matcher(location);
			// A yo.js value anywhere in the location takes precedence over jsessionid, the reverse
			// of the DASH parser's order.
			boolean yoJsParameterRetrieved = locUrl != null && yoJsMatcher.find();
			if (yoJsParameterRetrieved)
				mData.put("SESSIONIDENTIFIER", yoJsMatcher.group(1));
			else if (locUrl != null && jsessionMatcher.find())
				mData.put("SESSIONIDENTIFIER", jsessionMatcher.group(1));

			if (locUrl == null || mData.get("SESSIONIDENTIFIER") == null)
			{
				YoLog.e(Constant.getLogTag(), "Unable to build Location from components");
				return;
			}

			int locUrlPort = locUrl.getPort();
			mData.put("PORT", locUrlPort == -1 ? "" : String.valueOf(locUrlPort) );
			mData.put("SCHEME", locUrl.getProtocol());
			mData.put("HOST", locUrl.getHost());
			// getQuery may return null here; updateLocationPath uses TextUtils.isEmpty, which
			// treats null as empty and omits the '?'.
			mData.put("QUERYSTRING", locUrl.getQuery());
			updateLocationPath(locUrl, yoJsParameterRetrieved);
		}
	}

	// Rebuilds the location from its components, turning the parent path into an .m3u8 resource
	private void updateLocationPath(URL locUrl, boolean yoJsParameterRetrieved)
	{
		String path = locUrl.getPath();
		// Drops the last path segment and names the parent as a playlist: a path of
		// /a/b/c.m3u8;jsessionid=ABC becomes /a/b.m3u8, because getPath keeps the ;jsessionid
		// part.
		path = path.substring(0, path.lastIndexOf('/')) + ".m3u8";
		StringBuilder builder = new StringBuilder(Objects.requireNonNull(mData.get("SCHEME")))
				.append("://").append(mData.get("HOST"));
		if (!TextUtils.isEmpty(mData.get("PORT")))
		{
			builder.append(":").append(mData.get("PORT"));
		}
		builder.append(path);
		// The jsessionid cut off with the last segment is added back here; a yo.js session already
		// sits in the query string.
		if (!yoJsParameterRetrieved)
		{
			builder.append(";jsessionid=").append(mData.get("SESSIONIDENTIFIER"));
		}
		if (!TextUtils.isEmpty(mData.get("QUERYSTRING")))
		{
			builder.append("?").append(mData.get("QUERYSTRING"));
		}
		mData.put("LOCATION", builder.toString());
	}

	public static boolean isHlsManifest(String manifest)
	{
		// Checks the first seven characters ignoring case, unlike checkParameters, which needs an
		// exact-case #EXTM3U anywhere in the text.
		return manifest.length() >= EXTM3U.length() && EXTM3U.equalsIgnoreCase(manifest.substring(0, EXTM3U.length()));
	}

	/**
	 * Checks run in order, empty text, then no #EXTM3U, then no #EXT-X-STREAM-INF, and each
	 * failure logs its own message before returning false.
	 */
	private static boolean checkParameters(String hlsManifest)
	{
		if (TextUtils.isEmpty(hlsManifest))
		{
			YoLog.e(Constant.getLogTag(), "HLS manifest is empty");
		}
		else if (!hlsManifest.contains(EXTM3U))
		{
			YoLog.e(Constant.getLogTag(), "Not an HLS manifest");
		}
		else if (!hlsManifest.contains(EXT_X_STREAM_INF))
		{
			YoLog.e(Constant.getLogTag(), "No stream info found in HLS manifest");
		}
		else return true;

		return false;
	}
}
