package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.internal.DashManifestParser;
import com.velnodex.admanagement.internal.HlsManifestParser;
import com.velnodex.admanagement.internal.PlaylistPayload;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

/**
 * Class used to parse the HTTP response returned by the {@code ProxyServer}. Decides whether a
 * HLS or a DASH manifest is being processed, and parses the response accordingly. It then
 * determines whether the returned HTTP response is valid and returns the {@link HttpResponse} if
 * response is valid and NULL if invalid.
 */
public final class ProxyResponseHandler implements ResponseHandler
{
    /**
     * This is kept across calls. The JSON branch does not clear it, so a payload from an earlier
     * manifest survives.
     */
    private PlaylistPayload mPayload;

    @Override
    public HttpResponse handleResponse(final HttpRequest request, final HttpResponse response)
    {
        // Decoded with the platform default charset.
        final String responseBody = new String(response.getContent());
        // The choice is made from the Content-Type header, not from the body.
        if (JSONUtil.isJSON(response.getContentType()))
        {
            // a JSON response is treated as a fallback URL response
            response.setErrorCode(Constant.ResponseErrorCode.ERR_FALLBACK_URL);
        }
        else if (HlsManifestParser.isHlsManifest(responseBody))
        {
            YoLog.d(2, Constant.getLogTag(), "Processing HLS master playlist: " + request.getUrl());
            mPayload = HlsManifestParser.parse(responseBody);
        }
        else // otherwise treat as a DASH manifest
        {
            YoLog.d(2, Constant.getLogTag(), "Processing DASH manifest: " + request.getUrl());
            // The body is re-encoded with the default charset before DASH parsing, so it is not
            // the original byte stream.
            mPayload = DashManifestParser.parse(responseBody.getBytes());
        }
        // Returning null only signals that no playlist is available. The caller still writes the
        // response to the player.
        if (mPayload != null)
        {
            return response;
        }
        return null;
    }

    /**
     * Null until a manifest has been parsed successfully.
     */
    public PlaylistPayload getPlaylistDetails()
    {
        return mPayload;
    }
}
