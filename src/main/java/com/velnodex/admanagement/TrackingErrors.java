package com.velnodex.admanagement;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/** This class implements the tracking errors of the Session: the tracking beacons that failed.
 *
 */
public class TrackingErrors extends SessionErrors<TrackingErrors.Error> {

	public static class Error extends SessionErrors.Error {
		private final String mEvent;
		private final String mUrl;
		private final int mStatus;
		private final Constant.ResponseErrorCode mErrorCode;

		/**
		 * @param event the tracking event of the beacon.
		 * @param url the beacon URL that was requested.
		 * @param status the HTTP status of the response, or 0 if none was received.
		 * @param errorCode the error that prevented a response, if any.
		 */
		public Error(final String event, final String url, final int status, final Constant.ResponseErrorCode errorCode) {
			mEvent = event;
			mUrl = url;
			mStatus = status;
			mErrorCode = errorCode;
		}

		@Override
		public String toJsonString() {
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("utcTimestamp", getUtcTimestamp());
			map.put("event", mEvent);
			map.put("url", mUrl);
			map.put("status", mStatus);
			map.put("errorCode", mErrorCode.getValue());
			return new JSONObject(map).toString();
		}
	}
}
