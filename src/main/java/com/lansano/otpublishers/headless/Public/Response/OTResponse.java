/*
 * Immutable result of a consent download. A non-null responseData marks success, which is how
 * startSDK chooses between onSuccess and onFailure. responseType has no getter and appears only in
 * toString.
 */
package com.lansano.otpublishers.headless.Public.Response;

/**
 * Outcome of a consent data download: on success the data is the consent configuration (JSON), on failure null.
 */
public final class OTResponse {
    private final String responseType;
    private final int responseCode;
    private final String responseMessage;
    private final String responseData;

    public OTResponse(String responseType, int responseCode, String responseMessage, String responseData) {
        this.responseType = responseType;
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseData = responseData;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getResponseData() {
        return responseData;
    }

    @Override
    public String toString() {
        // Leaves out responseData, so logging a response never prints the downloaded
        // configuration.
        return "OTResponse{" + responseType + ", code=" + responseCode + ", message=" + responseMessage + "}";
    }
}
