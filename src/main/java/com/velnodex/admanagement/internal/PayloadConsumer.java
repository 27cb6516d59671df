package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.net.HttpResponse;

/**
 * @exclude
 *
 * Represents an operation that accepts a single net response object and its duration.
 */
public interface PayloadConsumer
{
	/**
	 * The second argument is the round trip measured for that response.
	 */
	void accept(HttpResponse response, int responseroundtrip);
}
