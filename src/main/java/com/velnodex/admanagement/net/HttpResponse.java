package com.velnodex.admanagement.net;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

/**
 * Convenience class used to encapsulate the details of a HTTP response.
 */
public final class HttpResponse
{

    /** Headers to remove from proxied responses */
    private static final List<String> REMOVE_RESPONSE_HEADERS = Collections.singletonList("Transfer-Encoding");

    /** Map containing the HTTP headers in the response */
    private final Map<String, List<String>> mHeaderMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The code denoting any first error encountered during processing  */
    private Constant.ResponseErrorCode   mError            = Constant.ResponseErrorCode.NONE;
    /** The HTTP status code for this response */
    private final int                    mStatus;
    /** The HTTP status message for this response */
    private final String                 mStatusMessage;

    /** <code>byte</code> array containing the HTTP response body */
    private byte[]                       mContent;
    /** The input stream handle for the HTTP response body */
    private InputStream                  mResponseStream;
    /**
     * URL of the response as passed in by the stream constructor; the other constructors leave it
     * null.
     */
    private String                       mResponseUrl;

    /**
     * Constructs an instance of HttpResponse with specified status and status message.
     *
     * @param status          The status code.
     * @param statusMessage   The status message.
     */
    public HttpResponse(final int status, final String statusMessage)
    {
        mStatus = status;
        mStatusMessage = statusMessage;
    }

    /**
     * Constructs an instance of HttpResponse with specified status code, status message and the
     * {@code InputStream} for the HTTP response body.
     *
     * @param headers         The Map of headers in the HTTP response.
     * @param entity          The HTTP response body associated with this HTTP response.
     * @param status          The status code.
     * @param statusMessage   The status message.
     * @param responseUrl     The URL of the HTTP response.
     */
    HttpResponse(final Map<String, List<String>> headers, final InputStream entity, final int status,
                 final String statusMessage, final String responseUrl)
    {
        // Headers must be copied first so that getHeader below can find Content-Encoding in the
        // case-insensitive map.
        this(headers, status, statusMessage);
        mResponseUrl = responseUrl;

        // unwrap gzip-encoded bodies, falling back to the raw stream if that fails
        final List<String> contentEncoding = getHeader("Content-Encoding");
        // Only the first Content-Encoding value is checked. The match is case-insensitive and by
        // substring, so "x-gzip" also counts.
        if (contentEncoding != null && contentEncoding.get(0).toLowerCase(Locale.ROOT).contains("gzip"))
        {
            try
            {
                // GZIPInputStream reads the gzip header in its constructor, so a body that is not
                // really gzip fails here rather than later.
                mResponseStream = new GZIPInputStream(entity);
            }
            catch (final IOException e)
            {
                mResponseStream = entity;
            }
        }
        else
        {
            mResponseStream = entity;
        }
        // The body is read fully during construction. Once this returns, the stream is drained and
        // closed, Content-Length holds the decoded size and Content-Encoding is gone.
        mContent = getContent();
    }

    /**
     * Constructs an instance of HttpResponse with specified status code and the {@code
     * Map} which identifies the HTTP headers associated with this HTTP response.
     *
     * @param headers         The Map of headers in the HTTP response.
     * @param status          The status code.
     * @param statusMessage   The status message.
     */
    public HttpResponse(final Map<String, List<String>> headers, final int status, final String statusMessage)
    {
        this(status, statusMessage);
        // Null keys are skipped. HttpURLConnection reports the status line under a null key, and
        // the case-insensitive comparator would throw on it.
        for (final Map.Entry<String, List<String>> entry: headers.entrySet())
        {
            if (entry.getKey() != null)
            {
                // Keys that differ only in case collapse into one entry, and the later value wins.
                mHeaderMap.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Constructs an instance of HttpResponse with specified status and the specified HTTP content.
     *
     * @param status          The status code.
     * @param content         The HTTP response body.
     */
    public HttpResponse(final int status, final byte[] content)
    {
        // The status message is empty, so the serialized status line reads "HTTP/1.1 200 " with a
        // trailing space.
        this(status, "");
        mContent = content;
    }

    /**
     * Constructs an instance of HttpResponse with specified error code, status and status message.
     *
     * @param error           The error code.
     * @param status          The status code.
     * @param statusMessage   The status message.
     */
    HttpResponse(final Constant.ResponseErrorCode error, final int status, final String statusMessage)
    {
        this(status, statusMessage);
        setErrorCode(error);
    }

    /**
     * Convenience method to fetch the content for the HTTP response body. The body is read from
     * the response stream on first use and the same array is returned on later calls.
     *
     *  @return An array representing the response body.
     */
    public byte[] getContent()
    {
        // Once set, the content is cached. Later calls never touch the stream, which has already
        // been closed.
        if (mContent != null)
        {
            return mContent;
        }

        // The stream is closed when the block exits, so it can be read only once. With no stream
        // and no content, the read fails and is handled below like an I/O error.
        try (final InputStream is = mResponseStream;
             final ByteArrayOutputStream baos = new ByteArrayOutputStream())
        {
            // 1 << 16 gives a 65,536-byte read buffer.
            final byte[] buf = new byte[(1 << 16)];
            int ret;
            while ((ret = is.read(buf)) != -1)
            {
                baos.write(buf, 0, ret);
            }
            baos.flush();
            mContent = baos.toByteArray();
            // Content-Length must describe the decoded bytes actually sent. For example, a
            // 1,200-byte gzip body that inflates to 5,000 bytes gets "5000". Content-Encoding is
            // dropped so the client does not decompress it a second time.
            mHeaderMap.put("Content-Length", Collections.singletonList(Integer.toString(mContent.length)));
            mHeaderMap.remove("Content-Encoding");
        }
        catch (final Exception e)
        {
            YoLog.e(Constant.getLogTag(), "getContent exception: " + e.getMessage());
            setErrorCode(Constant.ResponseErrorCode.ERR_READ_STREAM);
            // Falling back to an empty array keeps writeTo and callers of length working. The
            // failure is recorded only through the error code.
            mContent = new byte[0];
        }
        return mContent;
    }

    /**
     * Gets the content type of request response body.
     */
    public String getContentType()
    {
        final List<String> contentType = getHeader("Content-Type");
        if (contentType == null)
        {
            return "";
        }
        // Only the first Content-Type value is returned.
        return contentType.get(0);
    }

    /**
     * Getter method for fetching the first error encountered during processing , where applicable.
     *
     * @return The error code.
     */
    public Constant.ResponseErrorCode getErrorCode()
    {
        return mError;
    }

    /**
     * Convenience method for fetching a specified header. This will return {@code null} if the
     * specified header is not found in the response headers.
     *
     * @param nameP The header name to retrieve from the headers in the HTTP response.
     *
     * @return The list of headers matching the specified name.
     */
    public List<String> getHeader(String nameP)
    {
        return mHeaderMap.get(nameP);
    }

    /**
     * Gets the collection HTTP headers.
     */
    public Map<String, List<String>> getHeaders()
    {
        // This returns the live map, so any change made through it also changes what writeTo
        // sends.
        return mHeaderMap;
    }

    /**
     * Builds the status line and headers. Transfer-Encoding is omitted because the body is written
     * whole, with a Content-Length, and not in chunks.
     */
    private byte[] getHeaderString()
    {
        final StringBuilder sb = new StringBuilder("HTTP/1.1 ");
        sb.append(mStatus);
        sb.append(" ");
        sb.append(mStatusMessage);
        sb.append("\r\n");
        for (final Map.Entry<String, List<String>> entry : mHeaderMap.entrySet())
        {
            if (REMOVE_RESPONSE_HEADERS.contains(entry.getKey()))
            {
                continue;
            }
            sb.append(entry.getKey());
            sb.append(": ");
            // List.toString yields "[a, b]", and stripping the brackets joins several values with
            // commas. For example, ["no-cache", "no-store"] becomes "no-cache, no-store".
            sb.append(entry.getValue().toString().substring(1, entry.getValue().toString().length() - 1));
            sb.append("\r\n");
        }
        sb.append("\r\n");
        // Encoded with the platform default charset.
        return sb.toString().getBytes();
    }

    /**
     * Gets the status code for this HTTP response.
     */
    public int getStatus()
    {
        return mStatus;
    }

    /**
     * Gets the response URL.
     */
    public String getResponseUrl()
    {
        return mResponseUrl;
    }

    /**
     * Convenience method to determine whether the status is other than bounded in the range of
     * 2XX, which indicates that the originating HTTP request was not a success.
     *
     * @return A boolean indicating whether the request was unsuccessful or not.
     */
    public boolean isFailed()
    {
        return !isSuccess();
    }

    /**
     * Get a boolean flag indicating whether the HTTP Response was successful, based on response
     * code being within the range <i>[200 to 299]</i>
     *
     * @return True if response code contained within the responses bounded by the status code 2xx.
     */
    public boolean isSuccess()
    {
        // True for 200 through 299 inclusive, since HTTP_MULT_CHOICE is 300.
        return (HttpURLConnection.HTTP_OK <= mStatus && mStatus < HttpURLConnection.HTTP_MULT_CHOICE);
    }

    /**
     * Setter for the HTTP response body.
     *
     * @param content An array containing the response content.
     */
    void setContent(final byte[] content)
    {
        mContent = content;
        // content must not be null, because its length is read here.
        mHeaderMap.put("Content-Length", Collections.singletonList(Integer.toString(mContent.length)));
        mHeaderMap.remove("Content-Encoding");
    }

    /**
     * Setter for the first error encountered during processing (e.g. IO error), where applicable.
     *
     * @param error The error code.
     */
    void setErrorCode(Constant.ResponseErrorCode error)
    {
        mError = error;
    }

    /**
     * Writes the status line, headers and body of the HTTP response to the passed OutputStream.
     *
     * @param os <code>OutputStream</code> to write the response to.
     *
     * @return The number of body bytes written, or 0 on failure.
     */
    int writeTo(final OutputStream os)
    {
        try
        {
            // Headers go first, then the body. The Content-Length header matches mContent only
            // because getContent and setContent keep them in step.
            os.write(getHeaderString());
            os.write(mContent);
            // The count covers body bytes only and excludes the header bytes.
            return mContent.length;
        }
        catch (final Exception e)
        {
            YoLog.e(Constant.getLogTag(), "******* writeTo exception: " + e.getMessage());
            // A write failure is recorded under the same ERR_READ_STREAM code as a read failure.
            setErrorCode(Constant.ResponseErrorCode.ERR_READ_STREAM);
        }
        return 0;
    }
}
