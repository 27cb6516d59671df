/*
 * One verification entry for an ad: a vendor URL plus optional Flash and JavaScript resources,
 * each paired with its API framework string. Getters are public and setters protected, so only
 * package code and subclasses fill it in.
 */
package com.velmenix.pulse;

import java.net.URL;

public class AdVerification {
    String flashApiFramework;
    URL flashResource;
    String javaScriptApiFramework;
    URL javaScriptResource;
    /**
     * Final and assigned in the constructor, so every instance has its own non-null map from
     * construction on.
     */
    final TrackingMap tracking;
    URL vendor;

    public URL getFlashResource() {
        return this.flashResource;
    }

    public String getFlashApiFramework() {
        return this.flashApiFramework;
    }

    public URL getJavaScriptResource() {
        return this.javaScriptResource;
    }

    public String getJavaScriptApiFramework() {
        return this.javaScriptApiFramework;
    }

    public URL getVendor() {
        return this.vendor;
    }

    protected void setFlashResource(URL flashResource) {
        this.flashResource = flashResource;
    }

    protected void setFlashApiFramework(String apiFramework) {
        this.flashApiFramework = apiFramework;
    }

    protected void setJavaScriptResource(URL javaScriptResource) {
        this.javaScriptResource = javaScriptResource;
    }

    protected void setJavaScriptApiFramework(String apiFramework) {
        this.javaScriptApiFramework = apiFramework;
    }

    protected void setVendor(URL vendorUrl) {
        this.vendor = vendorUrl;
    }

    public AdVerification() {
        this.tracking = new TrackingMap();
    }
}
