/*
 * Plain holder for one media file's delivery method, size, bit rate, MIME type, API framework and
 * URI. It has public getters and protected setters, with no validation, so unset fields keep their
 * Java defaults (null or 0).
 */
package com.velmenix.pulse;

import java.net.URI;

public class MediaFile {

    /**
     * Distinguishes progressive download from streaming delivery.
     */
    public enum DeliveryMethod {
        PROGRESSIVE,
        STREAMING,
    };

    DeliveryMethod deliveryMethod;
    int width;
    int height;
    /**
     * Stored exactly as given; setBitRate does no unit conversion or range check.
     */
    int bitRate;
    String mimeType;
    String apiFramework;
    URI uri;

    public DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitRate() {
        return bitRate;
    }

    public String getMimeType() {
        return mimeType;
    }

    public URI getURI() {
        return uri;
    }

    /**
     * @return the API framework of the media file
     */
    public String getAPIFramework() {
        // Null unless setApiFramework was called.
        return apiFramework;
    }

    protected void setDeliveryMethod(DeliveryMethod deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    protected void setWidth(int width) {
        this.width = width;
    }

    protected void setHeight(int height) {
        this.height = height;
    }

    protected void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    protected void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    protected void setUri(URI uri) {
        this.uri = uri;
    }

    protected void setApiFramework(String apiFramework) {
        this.apiFramework = apiFramework;
    }

}
