package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.util.YoLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Convenience class used to encapsulate the details of a HTTP GET request.
 */
public final class HttpRequest
{
    /** Player request headers that are not forwarded: the proxy connects to another host itself */
    private static final String[] HOP_HEADERS = { "Host", "Connection", "Proxy-Connection", "Keep-Alive" };

    private final String mUrl;
    private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final String mUserAgent;
    private final int mTimeout;

    /**
     * @param url       The URL to request.
     * @param headers   Headers to send with the request, may be null.
     * @param userAgent The user agent to send, if not empty.
     * @param timeoutMs The connect and read timeout in milliseconds.
     */
    public HttpRequest(final String url, final Map<String, String> headers, final String userAgent, final int timeoutMs)
    {
        mUrl = url;
        if (headers != null)
        {
            mHeaders.putAll(headers);
        }
        mUserAgent = userAgent;
        mTimeout = timeoutMs;
    }

    public HttpRequest(final String url, final int timeoutMs)
    {
        this(url, null, null, timeoutMs);
    }

    /**
     * Reads a player request received by the proxy: a request line "GET /&lt;original url&gt; HTTP/1.1"
     * followed by headers. The original URL is requested with the player's headers and the custom
     * headers; the user agent is the given one, or the player's if none is given.
     *
     * @return the request, or null if the request is malformed.
     */
    static HttpRequest create(final BufferedReader reader, final Map<String, String> customHeaders,
                              final String userAgent, final int timeoutMs) throws IOException
    {
        final String requestLine = reader.readLine();
        final String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
        if (parts.length != 3 || !parts[1].startsWith("/") || HttpConnection.getUrl(parts[1].substring(1)) == null)
        {
            YoLog.e(Constant.getLogTag(), "Malformed proxy request: " + requestLine);
            return null;
        }

        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine())
        {
            final int colon = line.indexOf(':');
            if (colon > 0)
            {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        for (final String hop : HOP_HEADERS)
        {
            headers.remove(hop);
        }
        final String playerAgent = headers.remove("User-Agent");
        headers.putAll(customHeaders);
        return new HttpRequest(parts[1].substring(1), headers,
                               (userAgent == null || userAgent.isEmpty()) ? playerAgent : userAgent, timeoutMs);
    }

    public String getUrl()
    {
        return mUrl;
    }

    Map<String, String> getHeaders()
    {
        return mHeaders;
    }

    String getUserAgent()
    {
        return mUserAgent;
    }

    int getTimeout()
    {
        return mTimeout;
    }
}
