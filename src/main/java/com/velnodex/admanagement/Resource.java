package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

@SuppressWarnings({"CppDefaultCaseNotHandledInSwitchStatement", "SwitchStatementWithTooFewBranches"})
public final class Resource implements XmlValidation {

    /**
     * Possible types of resource associated with an advert.
     */
    public enum ResourceType {
        /**
         * Static resources e.g JPEG
         */
        STATIC,
        /**
         * HTML resources.
         */
        HTML,
        /**
         * iFrame resources.
         */
        IFRAME,
        /**
         * Unknown defined resources.
         */
        UNKNOWN
    }

    private final String mStringData;

    private byte[] mByteData = null;

    private boolean isFallbackImage = false;

    private final String mCreativeType;

    private final ResourceType mType;

    private final boolean mEncoded;


    // The constructor overloads pick the type. One string means iFrame, a boolean means HTML, and
    // a second string means static.
    Resource(String data) {
        mStringData = data;
        mCreativeType = null;
        mType = ResourceType.IFRAME; // no creative required
        mEncoded = false;
    }

    /**
     * Constructs an HTML resource.
     *
     * @param data The HTML data.
     * @param encoded Whether the HTML data is encoded.
     */
    Resource(String data, boolean encoded) {

        mStringData = data;
        mCreativeType = null;
        mType = ResourceType.HTML;
        mEncoded = encoded;
    }

    Resource(String data,
                     String creativeType) {
        mStringData = data;
        mCreativeType = creativeType;
        mType = ResourceType.STATIC;
        mEncoded = false;
    }

    static Resource createResource(final JSONObject jResource) {

        if (jResource != null) {

            // optString yields an empty string for missing keys. A missing data value therefore
            // fails isValid, including the iFrame URL parse.
            String type = jResource.optString("type");
            String data = jResource.optString("data");
            String creativeType = jResource.optString("creativeType");

            Resource resource = null;

            if ("staticResource".equals(type)) {
                resource = new Resource(data, creativeType);
            } else if ("htmlResource".equals(type)) {
                resource = new Resource(data, false);
            } else if ("iFrameResource".equals(type)) {
                resource = new Resource(data);
            }

            // An unrecognised type gives no resource, so null is returned.
            return (resource != null && resource.isValid()) ? resource : null;
        }

        return null;
    }

    /**
     * @return a {@code byte[]} array containing the prefetched resource data. If {@code null}
     * then {@code Resource#prefetch(int)} has not yet completed successfully.
     */
    public byte[] getByteData() {
        return mByteData;
    }

    /**
     * @return mime type defined for static resources.
     */
    public String getCreativeType() {
        return mCreativeType;
    }

    /**
     * @return resource type as defined by {@link ResourceType}.
     */
    public ResourceType getResourceType() {
        return mType;
    }

    /**
     * @return string data associated with resource.
     */
    public String getStringData() {
        return mStringData;
    }

    /**
     * @return {@code true} if HTML data is stored URL-encoded, {@code false} for an
     * unencoded html string.
     * @deprecated HTML resources are no longer encoded.
     */
    @Deprecated
    public boolean isEncoded() {
        return mEncoded;
    }

    /**
     * Returns textual description of the resource.
     */
    @Override
    public String toString() {

        StringBuilder buffer = new StringBuilder();

        switch (mType) {
            case STATIC:
                buffer.append("\nStatic resource (");
                buffer.append(mCreativeType);
                buffer.append("): ");
                buffer.append(mStringData);
                break;
            case HTML:
                buffer.append("\nHTML resource (");
                buffer.append((mEncoded) ? "encoded): " : "unencoded): ");
                buffer.append(CustomStringBuilder.formatHtml(mStringData));
                break;
            case IFRAME:
                buffer.append("\niFrame resource: ");
                buffer.append(mStringData);
                break;
            case UNKNOWN: // fall-through
            default:
                break;
        }

        return buffer.toString();
    }

    void prefetch(final int timeoutMs) {

        // HTML data is markup, not a URL. Static and iFrame data are fetched as URLs. Already
        // fetched data is never fetched again.
        if (mByteData != null || mType == ResourceType.HTML) {
            return;
        }

        HttpRequest request = new HttpRequest(mStringData, timeoutMs);

        // The fetch is asynchronous, so getByteData stays null until this callback succeeds. A
        // failure leaves it null, and a later prefetch call tries again.
        HttpConnection.get(request, event -> {

            HttpResponse response = event.getPayload();

            if (response.isFailed()) {
                YoLog.e(Constant.getLogTag(), "Resource prefetch failed, url: "
                        + mStringData + ", status: " + response.getStatus() + ", error: "
                        + response.getErrorCode());
            } else {
                mByteData = response.getContent();
            }
        });
    }

    // Only affects isValid calls made after it. createResource validates before this can be set,
    // so a static resource without a creative type is still dropped there.
    void setFallbackImage(final boolean fallback) {
        isFallbackImage = fallback;
    }

    @Override
    public boolean isValid() {

        switch (mType) {
            case STATIC:
                // A fallback image may omit the creative type. Any other static resource needs
                // both data and type.
                if (TextUtils.isEmpty(mStringData) ||
                        (!isFallbackImage && TextUtils.isEmpty(mCreativeType))) {
                    return false;
                }
                break;
            case HTML:
                if (TextUtils.isEmpty(mStringData)) {
                    return false;
                }
                break;
            case IFRAME:
                try {
                    //noinspection ResultOfObjectAllocationIgnored
                    new URL(mStringData);
                } catch (MalformedURLException e) {
                    return false;
                }
                break;
            // UNKNOWN is never valid.
            default:
                return false;
        }

        return true;
    }
}
