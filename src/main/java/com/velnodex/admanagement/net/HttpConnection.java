/*
 * Runs blocking HTTP GET requests and turns every outcome into an HttpResponse that is handed to a
 * listener. Success, an HTTP error status and a failure to connect are all delivered this way. get
 * calls execute on the caller's thread. execute parses the URL with getUrl, opens a connection
 * with the request's timeouts, headers and user agent, then reads the status and the body.
 * Exceptions are mapped to error codes through failed, which builds a response with status 0.
 */
package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.Event;
import com.velnodex.admanagement.EventListener;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * Performs the SDK's HTTP GET requests.
 */
public final class HttpConnection
{
    private HttpConnection()
    {
    }

    /**
     * Performs the request on the calling thread, following redirects, and hands the response to
     * the listener. A request that gets no response gives a response with status 0 and the
     * {@link Constant.ResponseErrorCode} of the failure.
     *
     * @param request  the request.
     * @param listener receives the {@link HttpResponse}.
     */
    public static void get(final HttpRequest request, final EventListener<HttpResponse> listener)
    {
        // The calling thread blocks until a response arrives or a timeout expires. Connect and
        // read timeouts apply separately, so the wait can exceed one timeout value.
        listener.handle(new Event<>(execute(request)));
    }

    /**
     * @return the URL, or null if it is empty or malformed.
     */
    public static URL getUrl(final String url)
    {
        if (url == null || url.isEmpty())
        {
            return null;
        }
        try
        {
            return new URL(url);
        }
        catch (final MalformedURLException e)
        {
            return null;
        }
    }

    private static HttpResponse execute(final HttpRequest request)
    {
        final URL url = getUrl(request.getUrl());
        if (url == null)
        {
            YoLog.e(Constant.getLogTag(), "Malformed URL: " + request.getUrl());
            // This returns before any connection is opened, so the finally block has nothing to
            // disconnect.
            return new HttpResponse(Constant.ResponseErrorCode.ERR_MALFORMED_URL, 0, "");
        }

        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());
            connection.setInstanceFollowRedirects(true);
            for (final Map.Entry<String, String> header : request.getHeaders().entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // This is set after the custom headers, so it replaces any User-Agent they carried.
            if (request.getUserAgent() != null && !request.getUserAgent().isEmpty())
            {
                connection.setRequestProperty("User-Agent", request.getUserAgent());
            }

            final int status = connection.getResponseCode();
            YoLog.d(128, Constant.getLogTag(), "GET " + url + " -> " + status + " (" + connection.getURL() + ")");
            // Statuses of 400 and above are read from the error stream, and lower ones from the
            // input stream. For example, 404 uses the error stream and 200 uses the input stream.
            InputStream body = status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream()
                                                                           : connection.getErrorStream();
            // The error stream can be null when there is no body. An empty stream stands in, so
            // the response always has one.
            if (body == null)
            {
                body = new ByteArrayInputStream(new byte[0]);
            }
            // The last argument is the URL after any redirects were followed.
            return new HttpResponse(connection.getHeaderFields(), body, status, connection.getResponseMessage(),
                                    connection.getURL().toString());
        }
        catch (final UnknownHostException e)
        {
            // The UnknownHostException and SocketTimeoutException cases come before the general
            // IOException clause so they get their own error codes. Every other IOException or
            // runtime error counts as a connection failure.
            return failed(url, Constant.ResponseErrorCode.ERR_UNRESOLVABLE_HOST, e);
        }
        catch (final SocketTimeoutException e)
        {
            return failed(url, Constant.ResponseErrorCode.ERR_READ_TIMEOUT, e);
        }
        catch (final IOException | RuntimeException e)
        {
            return failed(url, Constant.ResponseErrorCode.ERR_CONNECTION_FAILED, e);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static HttpResponse failed(final URL url, final Constant.ResponseErrorCode error, final Exception e)
    {
        YoLog.w(Constant.getLogTag(), "GET " + url + " failed: " + error + " " + e);
        // A status of 0 marks that no response was received. The message is whatever the exception
        // carries, and it may be null.
        return new HttpResponse(error, 0, e.getMessage());
    }
}
