package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The non-linear creative for Non-Linear/Display/Companion Ad Break.
 *
 */
public final class NonLinearCreative extends Creative {

	/**
	 * List of Properties associated with this NonLinearCreative object.
	 */
	private final List<VASTProperty> mProperties;

	/**
	 * List of Resources required by this NonLinearCreative object.
	 */
	private final Map<Resource.ResourceType, Resource> mResources = new EnumMap<>(Resource.ResourceType.class);

	/**
	 * Indicates whether this NonLinearCreative is currently visible.
	 */
	private boolean mVisible = false;

	/** Constructor.
	 * @param data CreativeData object containing the data for this NonLinearCreative object.
	 * @param broker Broker object to use for events tracking.
	 */
	NonLinearCreative(final CreativeData data, final AnalyticBroker broker) {
		super(data);
		// A default VideoClicks with an empty url is used when the data has none, so
		// getClickThroughUrl and getClickTrackingUrls always have an object to call.
		this.mVideoClicks = data.mVideoClicks != null ? data.mVideoClicks : new VideoClicks("", null, null);
		this.mProperties = data.mProperties != null ? data.mProperties : Collections.<VASTProperty>emptyList();
		this.mTrackingMap = data.mTrackingMap;
		this.mBroker = broker;
		if(data.mNonlinearResources != null) {
			// One resource per type: a later resource of the same type replaces an earlier one.
			for(Resource res : data.mNonlinearResources) {
				mResources.put(res.getResourceType(),res);
			}
		}
	}

	/** Create an instance of a NonLinearCreative.
	 * @param cJson The JSONObject containing the creative data.
	 * @param ncJson JSONObject container the non-linear creative data.
	 * @param breakType the AdBreak.BreakType object corresponding to the creative
	 * @param broker Broker object to use for events tracking.
	 * @return Instance of a NonLinearCreative object.
	 */
	static NonLinearCreative createNonLinearCreative(final JSONObject cJson, final JSONObject ncJson, final AdBreak.BreakType breakType, final AnalyticBroker broker) {
		if (cJson != null && ncJson != null) {
			CreativeData cd = prepareCreativeData(cJson, ncJson, broker);
			NonLinearCreative creative = new NonLinearCreative(cd, broker);
			// Only a LINEAR break leaves the creative marked as not non-linear, which makes
			// onTrackingEvent refuse player operation events.
			creative.setNonLinear(breakType != AdBreak.BreakType.LINEAR);
			if (creative.isValid()) {
				return creative;
			}
		}
		return null;
	}

	private static CreativeData prepareCreativeData(final JSONObject cJson, final JSONObject ncJson, final AnalyticBroker broker) {
		CreativeData cd = prepareCreativeData(cJson);
		// Tracking events come from the outer creative JSON; everything else below comes from the
		// non-linear JSON.
		cd.mTrackingMap = TrackingReport.createTrackingMap(cJson.optJSONArray("trackingEvents"), TrackingReport.TrackingType.NONLINEAR, broker);
		cd.mAdParameters = createAdParameters(ncJson.optJSONObject("adParameters"));
		cd.mProperties = new ArrayList<VASTProperty>();
		// Every name is added even when absent, since optString gives "" for a missing key, so the
		// list always holds these nine entries in this order.
		String[] props = new String[]{"id", "width", "height", "expandedWidth", "expandedHeight", "scalable", "maintainAspectRatio", "minSuggestedDuration", "apiFramework"};
		for (String prop : props) {
			cd.mProperties.add(new VASTProperty(prop, ncJson.optString(prop)));
		}
		// click-throughs
		cd.mClickThroughTrackings = JSONUtil.toListOfString(ncJson.optJSONArray("clickTrackings"));
		cd.mClickThroughUrl = ncJson.optString("clickThrough");
		if(!TextUtils.isEmpty(cd.mClickThroughUrl)) {
			// Non-linear click-throughs carry no custom clicks.
			cd.mVideoClicks = new VideoClicks(cd.mClickThroughUrl, cd.mClickThroughTrackings, null);
		}
		cd.mNonlinearResources = new ArrayList<Resource>();
		JSONArray resArray = ncJson.optJSONArray("resources");
		if(resArray != null) {
			for (int i = 0; i < resArray.length(); i++) {
				JSONObject resJson = resArray.optJSONObject(i);
				Resource res = Resource.createResource(resJson);
				// Entries for which Resource.createResource returns null are skipped.
				if (res != null) {
					cd.mNonlinearResources.add(res);
				}
			}
		}
		return cd;
	}

	public List<VASTProperty> getProperties() {
		return Collections.unmodifiableList(this.mProperties);
	}

	public VASTProperty getProperty(final String name) {
		VASTProperty found = null;
		for (VASTProperty property : this.mProperties) {
			// The first property with a matching name wins; null when none matches.
			if (property.getName().equals(name)) {
				found = property;
				break;
			}
		}
		return found;
	}

	public String getClickThroughUrl() {
		return mVideoClicks.getClickThroughUrl();
	}

	public Map<Resource.ResourceType, Resource> getResources() {
		return Collections.unmodifiableMap(this.mResources);
	}

	public Resource getResource(final Resource.ResourceType resourceType) {
		return this.mResources.get(resourceType);
	}

	@Override
	public boolean isValid() {
		// Valid only with a size accepted by CreativeUtils.isValidSize and at least one resource.
		return CreativeUtils.isValidSize(this.mProperties) && (this.mResources.size() > 0);
	}

	public boolean isVisible() {
		return mVisible;
	}

	@Override
	public String toString() {
		StringBuilder nonLinearCreativeTS = new StringBuilder();
		nonLinearCreativeTS.append("\n--- NonLinear Creative:");
		nonLinearCreativeTS.append(CustomStringBuilder.toIndentedString(mVideoClicks));
		if(!mProperties.isEmpty())
			nonLinearCreativeTS.append("\n - NonLinear Properties: ");
		for (VASTProperty property : this.mProperties) {
			nonLinearCreativeTS.append("\n");
			nonLinearCreativeTS.append(CustomStringBuilder.toIndentedString(property));
		}
		if(mResources.size() > 0)
			nonLinearCreativeTS.append("\n - NonLinear Resource(s): ");
		for (Map.Entry<Resource.ResourceType, Resource> resourceEntry : this.mResources.entrySet()) {
			nonLinearCreativeTS.append(CustomStringBuilder.toIndentedString(resourceEntry.getValue()));
		}
		nonLinearCreativeTS.append(super.toString());
		return nonLinearCreativeTS.toString();
	}

	List<String> getClickTrackingUrls() {
		return mVideoClicks.getClickTrackingUrls();
	}

	/**
	 * This method downloads resources of this NonLinearCreative before they are actually required.
	 * @param adTimeout timeout passed on to the prefetch of the resources.
	 */
	void prefetchResources(final int adTimeout) {
		CreativeUtils.prefetch(this.mResources, adTimeout);
	}

	void setTrackingReports(Map<String, TrackingReport> reportMap) {
		this.mTrackingMap = reportMap;
	}

	Map<String, TrackingReport> getTrackingReports() {
		return this.mTrackingMap;
	}

	/**
	 * Triggers when the creative is clicked to open a landing page.
	 */
	@Override
	public void onClickThrough() {
		// called when ad is clicked but only is visible
		if(!this.mVisible) {
			// A click while hidden only logs; nothing is fired or notified.
			YoLog.w(Constant.getLogTag(), "NonLinear creative is not visible");
		} else {
			List<String> clickTrackingUrls = this.mVideoClicks.getClickTrackingUrls();

			if (!clickTrackingUrls.isEmpty()) {
				TrackingReport clickTrackingReport = CreativeUtils.getClickTrackingReport(clickTrackingUrls, "NonLinearClickTracking");
				this.mBroker.fireTrackingReport(clickTrackingReport, this);
			}
		}
	}

	/**
	 * Trigger tracking events for the NonLinearCreative.
	 * @param event String event used to search the TrackingReport to send
	 */
	@Override
	public void onTrackingEvent(final String event) {
		// check if the creative is visible
		if(!this.mVisible) {
			// Checks run in this order: visibility first, then creativeView and close are refused
			// because setVisible fires them, then player operations are refused in a linear break.
			YoLog.w(Constant.getLogTag(), "NonLinear creative is not visible");
		} else if(TrackingReport.isValidVisibleEvent(event)) {
			YoLog.w(Constant.getLogTag(), "Use method setVisible() to signal event: " + event);
		} else if(TrackingReport.isValidPlayerOperationEvent(event) && !this.isNonLinear()) {
			YoLog.w(Constant.getLogTag(), "Invalid tracking event: " + event);
		} else if(!TrackingReport.isValidNonLinearEvent(event)) {
			YoLog.w(Constant.getLogTag(), "Invalid tracking event: " + event);
		} else {
			final TrackingReport trackingReport = mTrackingMap.get(event);
			if (trackingReport != null) {
				mBroker.fireTrackingReport(trackingReport, this);
			}
			// acceptInvitation also notifies the broker, whether or not a report is mapped for it.
			if("acceptInvitation".equals(event)) {
				mBroker.notifyTrackingEvent(event, this);
			}
		}

	}

	/**
	 * Set that the creative is visible.
	 * @param visible true if visible false if not.
	 */
	@Override
	public void setVisible(final boolean visible) {
		// Only a real change fires anything: creativeView on showing, close on hiding; repeating
		// the same value fires nothing.
		if (mVisible != visible) {
			mVisible = visible;
			// fire the creative view/close tracking events
			TrackingReport trackingReport;
			if (visible) {
				trackingReport = this.mTrackingMap.get("creativeView");
			} else {
				trackingReport = this.mTrackingMap.get("close");
			}

			if(trackingReport != null) {
				mBroker.fireTrackingReport(trackingReport, this);
			}
		}
	}
}
