package com.velnodex.admanagement.net;

/**
 * Lets the owner of a {@link ProxyServer} inspect or modify a player request before the proxy
 * forwards it.
 */
public interface RequestHandler
{
    void handleRequest(HttpRequest request);
}
