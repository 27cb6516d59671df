package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LinearCreative describes an advertisement (i.e. Video, Audio, Image, HTML, etc.).
 */
public final class LinearCreative extends Creative {

	/**
	 * List of InteractiveCreative objects associated with this LinearCreative object.
	 */
	private List<InteractiveCreative> mInteractiveCreativeList = new ArrayList<>();

	/**
	 * Length of this LinearCreative in milliseconds.
	 */
	private long mDuration;

	/**
	 * The media file uri
	 */
	private final String mAssetUri;

	/**
	 * The skipoffset string which determines whether the creative is skippable.
	 */
	private final String mSkipOffset;

	/**
	 * List of IndustryIcons associated with this LinearCreative object.
	 */
	private List<IndustryIcon> mIcons;

	/**
	 * JSONArray containing data used to create the IndustryIcons
	 */
	JSONArray mIconsJSONArray;

	/**
	 * JSONObject containing data used to create list of InteractiveCreative objects
	 */
	JSONObject mInteractiveJSONObject;

	/**
	 * Constructor.
	 *
	 * @param data  CreativeData object containing the data for this LinearCreative object.
	 * @param broker Broker object to use for logging tracking reports.
	 */
	LinearCreative(final CreativeData data, final AnalyticBroker broker) {
		super(data);
		// Duration is parsed once here; isValid() only accepts the creative when this value is
		// above zero.
		this.mDuration = ConversionUtils.timeStringtoMillis(data.mDuration);
		// A null tracking map becomes an empty one, so toString and getTrackingReport can read it
		// without a null check.
		this.mTrackingMap = (data.mTrackingMap != null ? data.mTrackingMap : Collections.<String, TrackingReport>emptyMap());
		// A null or empty asset uri is stored as "", so getAssetUri never returns null.
		this.mAssetUri = (!TextUtils.isEmpty(data.mCurrentAssetUri) ? data.mCurrentAssetUri : "");
		this.mSkipOffset = data.mSkipOffset;
		this.mAdParameters = data.mAdParameters;
		this.mBroker = broker;
		// A default VideoClicks with an empty url is used when the data has none, so the click
		// getters and onClickThrough always have an object to call.
		this.mVideoClicks = data.mVideoClicks != null ? data.mVideoClicks : new VideoClicks("", null, null);
		this.mIcons = data.mIcons;
		this.mInteractiveCreativeList = data.mInteractiveCreatives;
		this.mIconsJSONArray = data.mIconsJSONArray;
		this.mInteractiveJSONObject = data.mInteractiveJSONObject;
	}

	/**
	 * Create a linear creative.
	 *
	 * @param data  JSONObject containing the linear creative data
	 * @param broker Broker object to use for events tracking.
	 * @return Instance of a LinearCreative object.
	 */
	static LinearCreative createLinearCreative(final JSONObject data, final AnalyticBroker broker) {
		if (data != null
		) {
			CreativeData cd = prepareCreativeData(data, broker);
			LinearCreative creative = new LinearCreative(cd,broker);
			// A creative whose duration is not above zero is dropped and the caller gets null.
			if (creative.isValid()) {
				return creative;
			}
		}
		return null;
	}

	/** Prepare the CreativeData for the creation of the linear creative.
	 *
	 * @param data JSONObject containing the linear creative data.
	 * @param broker Broker object to use for events tracking.
	 * @return CreativeData for a linear creative.
	 */
	static CreativeData prepareCreativeData(final JSONObject data, final AnalyticBroker broker) {
		// The click-through url, trackings and customs read below come from this shared parse;
		// mClickThroughCustoms must be non-null for the check further down.
		CreativeData cd = prepareCreativeData(data);
		cd.mAdParameters = createAdParameters(data.optJSONObject("adParameters"));
		cd.mCurrentAssetUri = data.optString("mediaFileUrl");
		cd.mSkipOffset = data.optString("skipOffset");
		cd.mDuration = data.optString("duration");
		cd.mTrackingMap = TrackingReport.createTrackingMap(data.optJSONArray("trackingEvents"), TrackingReport.TrackingType.LINEAR, broker);
		// video clicks
		if(!TextUtils.isEmpty(cd.mClickThroughUrl) || !cd.mClickThroughCustoms.isEmpty()) {
			// Without a click-through url the click trackings are not kept, only the custom
			// clicks.
			if(TextUtils.isEmpty(cd.mClickThroughUrl)) {
				cd.mVideoClicks = new VideoClicks(null, null, cd.mClickThroughCustoms);
			} else {
				cd.mVideoClicks = new VideoClicks(cd.mClickThroughUrl, cd.mClickThroughTrackings, cd.mClickThroughCustoms);
			}
		}
		// icons
		cd.mIconsJSONArray = data.optJSONArray("icons");

		// interactive creatives
		cd.mInteractiveJSONObject = data.optJSONObject("interactive");
		return cd;
	}

	/**
	 * This linear creative should have only one click-through url
	 *
	 * @return the click through url
	 */
	public String getClickThroughUrl() {
		return mVideoClicks.getClickThroughUrl();
	}

	/**
	 * This linear creative should have only one click-through url list
	 *
	 * @return the list of click through url
	 */
	public List<String> getCustomClickUrls() {
		return mVideoClicks.getCustomClicks();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();

		if (!this.mTrackingMap.isEmpty()) {
			s.append("\n  ** Tracking events - ");
			for (Map.Entry<String, TrackingReport> trackingEntry : mTrackingMap.entrySet()) {
				s.append(CustomStringBuilder.toIndentedString("\n " + trackingEntry.toString()));
			}
		}

		StringBuilder iconsTS = new StringBuilder();
		if (!this.mIcons.isEmpty()) {
			iconsTS.append("\n  ** Industry Icon(s) - ");

			for (IndustryIcon icon : mIcons) {
				iconsTS.append(CustomStringBuilder.toIndentedString(icon));
			}
		}

		StringBuilder creativeTS = new StringBuilder();
		creativeTS.append("\n--- Linear Creative:");
		creativeTS.append("\n - assetUri:").append(mAssetUri);

		if (!this.mInteractiveCreativeList.isEmpty()) {
			// Only the first interactive creative is printed.
			creativeTS.append(mInteractiveCreativeList.get(0));
		}
		creativeTS.append(super.toString());
		if (!TextUtils.isEmpty(this.mSkipOffset)) {
			creativeTS.append("\n - SkipOffset:").append(mSkipOffset);
		}
		creativeTS.append(s);
		creativeTS.append(CustomStringBuilder.toIndentedString(mVideoClicks));
		creativeTS.append(iconsTS);
		return creativeTS.toString();
	}

	void initialiseInteractiveCreatives(List<NonLinearCreative> nonlinearCreatives) {
		for (InteractiveCreative ic : mInteractiveCreativeList) {
			// Only creatives with a zero advert duration are initialised, so calling this again
			// does not re-initialise those already set up.
			if (ic != null && ic.getAdvertDuration() == 0) {
				// Linearad duration already established.
				ic.initialise(this.getAdParameters(), this.mDuration, nonlinearCreatives);
			}
		}

	}

	String getAssetUri() {
		return mAssetUri;
	}

	List<IndustryIcon> getIndustryIcons() {
		// Parsed on first call while the list is empty; if parsing yields nothing, the array is
		// parsed again on every call.
		if (mIcons.isEmpty()) {
			mIcons = parseIcons();
		}
		return Collections.unmodifiableList(this.mIcons);
	}

	List<InteractiveCreative> getInteractiveCreatives() {
		// Same lazy parse as the icons, but the internal list itself is returned, not a read-only
		// view.
		if (mInteractiveCreativeList.isEmpty()) {
			mInteractiveCreativeList = parseInteractiveCreatives();
		}
		return this.mInteractiveCreativeList;
	}

	long getSkipOffset() {
		if(TextUtils.isEmpty(this.mSkipOffset)) {
			// -1 means no usable skip offset.
			return -1;
		}

		// Percentage form strips the last character as the "%" sign, e.g. "25%" with a 20000 ms
		// duration gives round(25 * 20000 / 100) = 5000 ms.
		if (this.mSkipOffset.contains("%")) {
			// read as a percentage of duration for skippable creative
			Double offsetPercent = ConversionUtils.toDouble(mSkipOffset.substring(0, mSkipOffset.length() - 1));
			if (offsetPercent != null) {
				return Math.round((offsetPercent * mDuration) / 100.0);
			} else {
				YoLog.w(Constant.getLogTag(), "Invalid skipoffset string: " + this.mSkipOffset);
				return -1;
			}
		}

		// Otherwise the offset is read as a time string, the same way as the duration.
		return ConversionUtils.timeStringtoMillis(this.mSkipOffset);
	}

	List<String> getClickTrackingUrls() {
		return mVideoClicks.getClickTrackingUrls();
	}

	TrackingReport getTrackingReport(final String event) {
		return mTrackingMap.get(event);
	}

	Map<String, TrackingReport> getTrackingMap() {
		return this.mTrackingMap;
	}

	long getDuration() {
		return mDuration;
	}

	void setDuration(final long duration) {
		this.mDuration = duration;
	}

	/**
	 * Parse the IndustryIcon information and creates a List of IndustryIcon objects.
	 *
	 * @return The List of IndustryIcon objects representing the Industry Icons for the Linear Creative.
	 * This List maybe empty if the Linear Creative does not contain any Industry Icon information.
	 */
	List<IndustryIcon> parseIcons() {
		List<IndustryIcon> icons = new ArrayList<>();
		if(mIconsJSONArray != null) {
			for (int i = 0; i < mIconsJSONArray.length(); i++) {
				JSONObject jo = mIconsJSONArray.optJSONObject(i);
				if(jo != null) {
					IndustryIcon iicon = IndustryIcon.createIndustryIcon(jo, this.mBroker);
					if(iicon != null) {
						icons.add(iicon);
					}
				}
			}
		}
		return icons;
	}

	/**
	 * Parse the Interactive Creative information and creates a List of InteractiveCreative objects.
	 *
	 * @return The List of InteractiveCreative objects representing the Interactive
	 * Creatives for the LinearCreative. This List may be empty if the LinearCreative
	 * does not contain any InteractiveCreative information.
	 */
	List<InteractiveCreative> parseInteractiveCreatives() {
		List<InteractiveCreative> interactiveCreatives = new ArrayList<>();
		if(mInteractiveJSONObject != null && mInteractiveJSONObject.optJSONArray("creative") != null) {
			JSONArray tracking = mInteractiveJSONObject.optJSONArray("trackingEvents");
			JSONArray creativeArray = mInteractiveJSONObject.optJSONArray("creative");
			for (int j = 0; j < creativeArray.length(); j++) {
				InteractiveCreative ic = InteractiveCreative.createInteractiveCreative(creativeArray.optJSONObject(j), tracking, this.mBroker);
				if (ic != null && ic.isValid()) {
					interactiveCreatives.add(ic);
				}
			}
		}
		return interactiveCreatives;
	}

	@Override
	public boolean isNonLinear() {
		return false;
	}

	@Override
	public boolean isValid() {
		return this.mDuration > 0;
	}

	@Override
	public void onClickThrough() {
		// All click tracking urls go out as one report; the broker is told of "ClickTracking" even
		// when there are none.
		List<String> clickTrackingUrls = this.mVideoClicks.getClickTrackingUrls();
		if (!clickTrackingUrls.isEmpty()) {
			TrackingReport trackingReport = CreativeUtils.getClickTrackingReport(clickTrackingUrls, "ClickTracking");
			this.mBroker.fireTrackingReport(trackingReport, this);
		}
		this.mBroker.notifyTrackingEvent("ClickTracking", this);
	}

	@Override
	public void onTrackingEvent(final String event) {
		// customClick fires the custom click urls from VideoClicks, not an entry in the tracking
		// map.
		if ("customClick".equals(event)) {
			List<String> customClickUrls = this.mVideoClicks.getCustomClicks();
			if (!customClickUrls.isEmpty()) {
				TrackingReport customClickTrackingReport = new TrackingReport(event, customClickUrls);
				this.mBroker.fireTrackingReport(customClickTrackingReport, this);
			}
		} else if (TrackingReport.isValidPlayerOperationEvent(event)) {
			YoLog.w(Constant.getLogTag(), "Use PlaybackEventHandler methods to signal event: " + event);
		} else if(TrackingReport.isValidTimelineEvent(event)) {
			YoLog.w(Constant.getLogTag(), "Invalid event: " + event + ", timeline events are signalled by position updates");
		} else {
			// Any other event is looked up in the tracking map; an unmapped event does nothing.
			TrackingReport trackingReport = this.getTrackingReport(event);
			if (trackingReport != null) {
				this.mBroker.fireTrackingReport(trackingReport, this);
			}
		}

	}

	@Override
	public void setVisible(boolean visible) {
		// this is meaningless for linear creatives
	}

}
