package com.velnodex.admanagement.net;

import android.util.Log;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.Event;
import com.velnodex.admanagement.EventSource;
import com.velnodex.admanagement.Session;
import com.velnodex.admanagement.util.YoLog;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * <p>
 * This class is designed to act as an HTTP proxy for usage with native video player implementations.
 * Requests received from the player are forwarded to the original host, the response is passed to
 * the {@code ResponseHandler} and then written back to the player.
 * </p>
 * <p>
 * <b>Implementation notes</b>
 * </p>
 * <p>
 * Instances are created through {@link #create(RequestHandler, ResponseHandler, Session.SessionProperties)},
 * which opens the server socket and starts listening on a separate thread.
 * </p>
 */

public final class ProxyServer extends EventSource<Integer> implements Runnable
{
    /** Map of the custom headers to append to HTTP requests */
    private final Map<String, String> mCustomHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The {@code ServerSocket} object for this HTTP proxy server */
    private final ServerSocket        mServerSocket;
    /** The {@code ExecutorService} instance for this HTTP proxy server */
    private final ExecutorService     mExecutor;
    /** The HTTP proxy server port */
    private final int                 mPort;
    /** The HTTP proxy server user agent to use when generating HTTP request from the proxy */
    private final String              mUserAgent;
    /** The HTTP proxy server timeout when making HTTP requests */
    private final int                 mRequestTimeout;

    /**
     * The instance of the RequestHandler, used to implement any request modification. This parameter is optional.
     */
    private final RequestHandler      mRequestHandler;
    /**
     * The instance of the ResponseHandler, used to process the HTTP responses. This parameter is
     * required.
     */
    private final ResponseHandler     mResponseHandler;
    /** Flag indicating whether the HTTP proxy server shutdown was client initiated or not */
    private boolean                   mClientInitiatedShutdown;
    /** Flag indicating whether the accept loop should keep running */
    private boolean                   mRunning;

    /**
     * These are millisecond wall-clock times. Every Task overwrites them, so after several
     * requests they describe the most recent one, not the first.
     */
    private long                      mPlayerRequestReceivedTime  = 0;
    private long                      mInitialHttpRequestStartTime= 0;
    private long                      mInitialHttpRequestEndTime  = 0;

    /**
     * Constructs an instance of the <code>ProxyServer</code> class with specified server socket,
     * request and response handlers, headers for initial request and HTTP user agent.
     *
     * @param server The <code>ServerSocket</code> object for the proxy server.
     * @param requestHandler An implementation <code>RequestHandler</code>.
     * @param responseHandler An implementation of <code>ResponseHandler</code> for parsing of
     *         HTTP responses.
     * @param customHeaders Custom headers to be passed in HTTP requests.
     * @param userAgent A proxy user agent to be passed in HTTP requests.
     * @param requestTimeout The timeout to use for HTTP requests.
     */
    ProxyServer(final ServerSocket server, final RequestHandler requestHandler, final ResponseHandler responseHandler,
                final Map<String, String> customHeaders, final String userAgent, int requestTimeout)
    {
        mServerSocket = server;
        mRequestTimeout = requestTimeout;
        // Headers are copied into a case-insensitive map. customHeaders must not be null.
        mCustomHeaders.putAll(customHeaders);
        mUserAgent = userAgent;
        // The port comes from the bound socket. When create passes port 0, the system picks it.
        mPort = server.getLocalPort();
        mRequestHandler = requestHandler;
        mResponseHandler = responseHandler;
        // The cached pool gives each concurrent connection its own thread and reuses threads that
        // are idle.
        mExecutor = Executors.newCachedThreadPool();
        Log.d(Constant.getLogTag(),  "Velnodex SDK Proxy listening on port: " + mPort);
    }

    /**
     * Factory method for creating an instance of the proxy server. This method will initialise the
     * server socket, and create an instance of the {@code ProxyServer} class, which is then
     * executed on a separate thread to listen for new connections and create new workers.
     *
     * @param requestHandler The instance of the {@code RequestHandler} class to use for HTTP request
     *     interception and modification.
     * @param responseHandler The instance of the {@code ResponseHandler} class to use for HTTP
     *     response interception and modification.
     * @param sessionProperties Set of {@link Session.SessionProperties} to be used during the active
     *     session.
     *
     * @return The instance of the proxy server, or null if it could not be created.
     */
    public static ProxyServer create(final RequestHandler requestHandler, final ResponseHandler responseHandler,
                                     final Session.SessionProperties sessionProperties)
    {
        if (responseHandler == null)
        {
            YoLog.e(Constant.getLogTag(), "responseHandler cannot be NULL");
            return null;
        }
        ProxyServer proxyServer = null;
        ServerSocket serverSocket = null;
        try
        {
            // Port 0 requests an ephemeral port, and backlog 0 selects the default queue length.
            // Binding to loopback means only local clients can connect.
            serverSocket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
            serverSocket.setReuseAddress(true);
            proxyServer = new ProxyServer(serverSocket, requestHandler, responseHandler,
                                          sessionProperties.getCustomHttpHeaders(), sessionProperties.getProxyUserAgent(),
                                          sessionProperties.getRequestTimeout());
        }
        catch (final Exception e)
        {
            YoLog.e(Constant.getLogTag(), "Failed to open ServerSocket");
            // If construction fails after the socket opened, the socket is closed so the port is
            // not held.
            if (serverSocket != null)
            {
                try {
                    serverSocket.close();
                } catch (final IOException ignored) {
                    // ignore
                }
            }
        }
        if (proxyServer != null)
        {
            // accept blocks, so the loop runs on its own thread and create returns at once.
            new Thread(proxyServer).start(); // process in BG for blocking accept
        }
        return proxyServer;
    }

    /**
     * Gets the port number for the proxy server.
     *
     * @return The port number.
     */
    public int getPort()
    {
        return mPort;
    }

    /**
     * Gets the time at which player sends the first request to the proxy.
     *
     * @return The time at which player sends the first request to the proxy.
     */
    public long getPlayerRequestReceivedTime() { return mPlayerRequestReceivedTime; }

    /**
     * Gets the duration of initial HTTP request made by the proxy prior to first player request being received.
     * This duration relates to any initial proxy request from the SDK made prior to first player request, regardless
     * of the original request.
     *
     * @return The time elapsed between the proxy making the initial HTTP request.
     */
    public long getInitialHttpRequestTime() { return mInitialHttpRequestEndTime - mInitialHttpRequestStartTime; }

    /**
     * Gets the initial HTTP request end time - i.e. the moment at which the proxy received the
     * response to its request when fetching this initial manifest.
     *
     * @return The time at which the <code>ProxyServer</code> received the initial HTTP manifest response
     *         from the content server.
     */
    public long getInitialHttpRequestEndTime()
    {
        return mInitialHttpRequestEndTime;
    }

    /**
     * Gets the proxy request timeout used when making HTTP requests.
     *
     * @return The proxy request timeout.
     */
    public int getRequestTimeout()
    {
        return mRequestTimeout;
    }

    /**
     * Main loop for the HTTP proxy server. While the {@code running} flag is {@code true},
     * create a new {@code Task} instance to handle a new connection made to the server
     * socket, and execute this on a separate thread.
     *
     * On termination, shutdown the {@code ExecutorService} instance for this server.
     */
    @Override
    public void run()
    {
        try
        {
            mRunning = true;
            while (isRunning())
            {
                // Blocks until a client connects. shutdown closes the socket, which makes this
                // throw and leaves the loop through the catch.
                final Socket socket = mServerSocket.accept();
                final Task task = new Task(socket);

                YoLog.d(2, Constant.getLogTag(), "accept connection on socket");
                mExecutor.execute(task);
            }
            mExecutor.shutdown();
        }
        catch (final Exception e)
        {
            // When shutdown closed the socket, the resulting exception is expected and not logged.
            if (!mClientInitiatedShutdown)
            {
                final String message = e.getMessage();
                Log.w(Constant.getLogTag(), message == null ? "[no message]" : message);
                for (final StackTraceElement ste : e.getStackTrace())
                {
                    Log.w(Constant.getLogTag(), ste.toString());
                }
            }
        }
    }

    /**
     * Convenience method for determining the status of the {@link ProxyServer}.
     *
     * @return A <code>boolean</code> flag indicating whether the proxy is currently running or not.
     */
    private boolean isRunning()
    {
        return mRunning;
    }

    /**
     * Shutdown the proxy server.
     */
    public void shutdown()
    {
        // Both flags are set before the close, so the accept exception it triggers is already
        // recognized as client-initiated.
        mRunning = false; // allow .run(), above, to complete
        mClientInitiatedShutdown = true; // .run() checks this to avoid logging the resulting exception
        try
        {
            mServerSocket.close();
        }
        catch (final IOException ignored)
        {
            // ignored
        }
        YoLog.d(2, Constant.getLogTag(), "proxy socket closed");
    }


    /**
     * A <code>Task</code> class for invoking/processing of incoming client requests. Any requests
     * made to any port other than the SDK proxy port will not be intercepted. Intercepted requests
     * will be processed and the resulting response will be returned to the client.
     */
    private class Task implements Runnable
    {
        private final Socket mSocket;

        /**
         * Constructs an instance of <code>Task</code> class.
         *
         * @param socket The <code>Socket</code> object for which to process the client request.
         */
        Task(final Socket socket)
        {
            mSocket = socket;
        }

        /**
         * Processes an intercepted HTTP request. This is achieved by acquiring both input and
         * output streams from the associated socket. Then the request is parsed from the input
         * stream and an instance of the {@link HttpRequest} class created.
         * <br>
         * This {@code request} instance is then used to make the request on the original host. The
         * response is processed and written to the output stream.
         * <br>
         *
         * This method also notifies any registered observers of the resulting status or error code.
         */
        @Override
        public void run()
        {
            // Set for every connection, not just the first.
            mPlayerRequestReceivedTime = System.currentTimeMillis();
            // Both streams belong to the accepted socket and are closed when this block exits.
            try (final DataOutputStream os = new DataOutputStream(mSocket.getOutputStream());
                 final BufferedReader br = new BufferedReader(new InputStreamReader(mSocket.getInputStream())))
            {
                final HttpRequest request = HttpRequest.create(br, mCustomHeaders, mUserAgent, mRequestTimeout);
                if (mRequestHandler != null)
                {
                    YoLog.d(2, Constant.getLogTag(), "request handler is servicing HTTP request");
                    mRequestHandler.handleRequest(request);
                }

                if (request != null)
                {
                    YoLog.d(2, Constant.getLogTag(), "proxy is servicing HTTP request");
                    // Make the request through the proxy and then write the response to the outputStream
                    mInitialHttpRequestStartTime = System.currentTimeMillis();
                    // The start time is taken just before the upstream request. The callback
                    // records the end time and writes the reply to os.
                    HttpConnection.get(request, event -> handleProxyHttpRequest(event, request, os));
                }
                else // request == null
                {
                    YoLog.e(Constant.getLogTag(), "proxy did not make HTTP request : " + Constant.ResponseErrorCode.ERR_MALFORMED_URL);
                    ProxyServer.this.notify(Constant.ResponseErrorCode.ERR_MALFORMED_URL.getValue());
                }
            }
            catch (final IOException e)
            {
                // Some IOExceptions carry no message, so toString is used instead.
                final String message = e.getMessage() != null? e.getMessage() : e.toString();
                YoLog.e(Constant.getLogTag(), message);
                for (final StackTraceElement ste : e.getStackTrace())
                {
                    YoLog.e(Constant.getLogTag(), ste.toString());
                }
                // Observers receive an error code value here, not an HTTP status.
                ProxyServer.this.notify(Constant.ResponseErrorCode.ERR_CONNECTION_FAILED.getValue());
            }
        }

        private void handleProxyHttpRequest(final Event<HttpResponse> event, final HttpRequest request, final DataOutputStream os)
        {
            mInitialHttpRequestEndTime = System.currentTimeMillis();
            final HttpResponse response = event.getPayload();
            // Only 2xx responses go to the response handler. Other responses are forwarded as they
            // arrived.
            if (response.isSuccess())
            {
                YoLog.d(2, Constant.getLogTag(), "proxy received successful response");
                // pass the response to the response handler for processing
                if (mResponseHandler.handleResponse(request, response) == null)
                {
                    YoLog.e(Constant.getLogTag(), "Unable to process proxy response");
                }
            }
            else
            {
                YoLog.e(Constant.getLogTag(), "proxy HTTP response was NOT successful, status: " + response.getStatus() + ", error code: " + response.getErrorCode());
            }
            // The player always gets a reply, whether or not the request succeeded. writeTo may
            // itself set ERR_READ_STREAM, which is then reported below.
            response.writeTo(os);
            // Exactly one notification goes out per response, and an error code takes precedence
            // over the HTTP status.
            if (!(response.getErrorCode() == Constant.ResponseErrorCode.NONE))
            {
                ProxyServer.this.notify(response.getErrorCode().getValue());
                return;
            }
            // notify observers with the HTTP status
            ProxyServer.this.notify(response.getStatus());
        }
    }
}
