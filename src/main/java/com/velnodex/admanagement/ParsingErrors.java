/*
 * Holds the fixed message texts for session parsing failures and an error type that pairs one of
 * these messages with a detail string scoped to an ad break. The detail is prefixed with the break
 * id, and toJsonString serialises the timestamp, message and detail as one JSON object.
 */
package com.velnodex.admanagement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** This class implements the parsing errors of the Session.
 *
 */
public class ParsingErrors extends SessionErrors<ParsingErrors.Error> {

	/*
	 * Constants
	 */
	public static final String NOT_JSON = "Document is not recognised as JSON";
	public static final String NOT_VMAP = "Document is not recognised as VMAP";
	public static final String INVALID_DURATION = "Invalid duration";
	public static final String INVALID_START_TIME = "Invalid start time";
	public static final String EMPTY_ADBREAK = "No adverts or tracking";
	public static final String BAD_XML = "XML is not well-formed";
	public static final String INCORRECT_VAST_VERSION = "Incorrect VAST version";
	public static final String MISSING_LINEARCREATIVE = "Missing Linear Creative";
	public static final String INAPPROPRIATE_LINEARCREATIVE = "Inappropriate Linear Creative";
	public static final String INVALID_MEDIAID = "Velnodex media Id not found";
	public static final String INVALID_TRACKING_URL = "Invalid tracking URL";
	public static final String UNDEFINED_YOSPACEID = "Undefined Velnodex Id";

	public static class Error extends SessionErrors.Error {
		private final String mMessage;
		private final String mErrorDetail;

		public Error(final String breakId, final String message) {
			// With no separate detail, the message text is also used as the detail.
			this(breakId, message, message);
		}

		Error(final String breakId, final String message, final String errorDetail) {
			mMessage = message;
			// A null or empty break id is reported as "none", so Error("", INVALID_DURATION) gives
			// the detail "(Break Id: none) Invalid duration".
			String scopeData = (breakId == null || breakId.isEmpty()) ? "none" : breakId;
			mErrorDetail = "(Break Id: " + scopeData + ") " + errorDetail;
		}

		public String getMessage() {
			return mMessage;
		}

		public String getErrorDetail() {
			return mErrorDetail;
		}

		@Override
		public String toJsonString() {
			// LinkedHashMap fixes the order in which the three entries are handed to JSONObject:
			// timestamp, message, then detail.
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("utcTimestamp", getUtcTimestamp());
			map.put("message", getMessage());
			map.put("errorDetail", getErrorDetail());
			return new JSONObject(map).toString();
		}
	}
}
