package com.velnodex.admanagement.net;

/**
 * Processes the response to a request forwarded by a {@link ProxyServer} before it is written back
 * to the player.
 */
public interface ResponseHandler
{
    /**
     * @return the response, or null if it could not be processed.
     */
    HttpResponse handleResponse(HttpRequest request, HttpResponse response);
}
