package com.velmenix.pulse;

import java.net.URL;

/**
 * IFrameResource represents an iframe resource.
 */
public class IFrameResource implements Resource {
    URL url;

    /**
     * Stores url as given, with no null check.
     */
    protected IFrameResource(URL url) {
        this.url = url;
    }

    /**
     * Gets the url of the iframe
     *
     * @return The url whose contents should be displayed in an iframe
     */
    public URL getURL() { return this.url; }
}
