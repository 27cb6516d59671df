/*
 * Error value handed to listeners and log items: a domain string, an integer code and a message.
 * Codes are read within their domain. Core numbers run from 1 to 30, Request codes are negative,
 * and the one-argument constructor makes a User error with code 0. Domain, Core and Request only
 * group these constants for use with the three-argument constructor. The protected setters let
 * package code and subclasses change an error after it is built.
 */
package com.velmenix.pulse;

public class Error {
    private int code;
    private String domain;
    private String message;

    /**
     * For caller-made errors: the domain is always USER and the code always 0, so only the message
     * varies.
     */
    public Error(String message) {
        this.domain = Domain.USER;
        this.code = 0;
        this.message = message;
    }

    public Error(String domain, int code, String message) {
        this.domain = domain;
        this.code = code;
        this.message = message;
    }

    public String getDomain() {
        return this.domain;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    @Override
    public String toString() {
        // The code is boxed for %d. For example, Error(Domain.CORE, 5, "x") prints "(Core:5) x".
        return String.format("(%s:%d) %s", this.domain, Integer.valueOf(this.code), this.message);
    }

    protected void setDomain(String domain) {
        this.domain = domain;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    protected void setMessage(String message) {
        this.message = message;
    }

    /**
     * Codes for the REQUEST domain, all negative, which keeps them apart from the positive Core
     * codes.
     */
    public static class Request {
        public static int UNKNOWN = -1;
        public static int REQUEST_FAILED = -2001;
        public static int TIMED_OUT = -1001;
    }

    /**
     * Codes for the CORE domain. AdRequester uses codes 1 to 7 for passback and insertion point
     * failures, and ContentMetadata.validate uses INVALID_VALUE.
     */
    public static class Core {
        public static int REQUESTED_PASSBACK_BEFORE_THIRD_PARTY_READY = 1;
        public static int REQUESTED_PASSBACK_AFTER_ERROR = 2;
        public static int REQUESTED_PASSBACK_AFTER_IMPRESSION = 3;
        public static int REQUESTED_PASSBACK_WHEN_NONE_AVAILABLE = 4;
        public static int REQUESTED_EXISTING_INSERTION_POINT_TYPES = 5;
        public static int REQUESTED_EXISTING_PLAYBACK_POSITIONS = 6;
        public static int INVALID_TRACKING_ERROR = 7;
        public static int ALREADY_TRACKED_EVENT = 8;
        public static int CANNOT_TRACK_AFTER_ERROR = 9;
        public static int REPORTED_ERROR_AFTER_TRACKING_IMPRESSION = 10;
        public static int INVALID_TRACKABLE = 12;
        public static int RECEIVED_INVALID_RESPONSE = 13;
        public static int RECEIVED_INVALID_VALUE = 14;
        public static int RECEIVED_INVALID_ATTRIBUTE_VALUE = 15;
        public static int RECEIVED_MALFORMED_XML = 16;
        public static int INVALID_VALUE = 17;
        public static int LINEAR_PLAYBACK_POSITIONS_IGNORED = 18;
        public static int NONLINEAR_PLAYBACK_POSITIONS_IGNORED = 19;
        public static int NO_AD_RESPONSE = 20;
        public static int OBJECT_PART_OF_ONGOING_REQUEST = 21;
        public static int AD_NOT_READY = 22;
        public static int INTERNAL_ERROR = 30;
    }

    /**
     * The strings stored in the domain field; the one-argument constructor picks USER.
     */
    public static class Domain {
        public static String CORE = "Core";
        public static String REQUEST = "Request";
        public static String USER = "User";
    }
}
