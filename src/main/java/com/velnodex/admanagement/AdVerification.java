/*
 * Holds one ad verification block taken from parsed advert data: a vendor name, its resources,
 * tracking reports keyed by event type, and vendor parameters. The constructor stores the list and
 * map from Advert.AdvertData without copying them, and createVerificationResources builds such a
 * resource list from JSON. When a verification event arrives, onVerificationEvent looks up the
 * matching report. It notifies listeners added through addEventListener and asks the broker to
 * fire the report. isValid accepts a block only when it has a vendor and at least one resource.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AdVerification implements XmlValidation, VerificationEventHandler
{
	private final String mVendor;
	private final List<VASTProperty> mResources;
	/**
	 * Tracking reports keyed by verification event type; onVerificationEvent finds a report here
	 * only by an exact key match.
	 */
	private final Map<String, TrackingReport> mVerificationEvents;
	private final String mParameters;
	/**
	 * Listeners added through addEventListener receive the viewability percentage passed to
	 * onVerificationEvent.
	 */
	private final EventSource<Integer> mEventSourceDelegate;
	private final AnalyticBroker mBroker;

	AdVerification(Advert.AdvertData advertData, AnalyticBroker analyticBroker)
	{
		mVendor = advertData.mVerificationVendor;
		mResources = advertData.mVerificationResources;
		mVerificationEvents = advertData.mVerificationEvents;
		mParameters = advertData.mVerificationParameters;
		// Each instance creates its own event source, so listeners are never shared between
		// verification blocks.
		mEventSourceDelegate = new EventSource<Integer>();
		mBroker = analyticBroker;
	}

	/**
	 * Specifies the ad verification vendor name
	 * @return The vendor name
	 */
	public String getVendor()
	{
		return mVendor;
	}

	/**
	 * Specifies the resources associated with the ad verification vendor
	 * @return A list of {@link VASTProperty} containing the executable or JavaScript resources
	 */
	public List<VASTProperty> getResources()
	{
		// Read-only view over the stored list, so callers cannot add or remove resources through
		// it.
		return Collections.unmodifiableList(mResources);
	}

	/**
	 * Specifies the data needed by certain ad verification vendors.
	 * @return The parameters as a String.
	 */
	public String getParameters()
	{
		return mParameters;
	}

	@Override
	public String toString()
	{
		final StringBuilder verificationEventsString = new StringBuilder();
		// The events header is written only when at least one event exists; the other sections are
		// always written.
		if (!mVerificationEvents.isEmpty())
		{
			verificationEventsString.append("\n - Verification events:");

			Iterator<Map.Entry<String, TrackingReport>> verificationEventsIterator = mVerificationEvents.entrySet().iterator();
			while (verificationEventsIterator.hasNext())
			{
				Map.Entry<String, TrackingReport> trackingReportEntry = verificationEventsIterator.next();
				verificationEventsString.append(CustomStringBuilder.toIndentedString("\n " + trackingReportEntry.toString()));
			}
		}
		final StringBuilder logBuilder = new StringBuilder("\n--- Ad Verification:\n - Vendor:");
		logBuilder.append(mVendor);
		logBuilder.append("\n - Resources:");
		for (VASTProperty verificationResource : mResources)
		{
			logBuilder.append("\n");
			logBuilder.append(CustomStringBuilder.toIndentedString(verificationResource));
		}
		logBuilder.append(verificationEventsString);
		logBuilder.append("\n - VerificationParameters:");
		logBuilder.append(mParameters);
		return logBuilder.toString();
	}

	void addEventListener(EventListener<Integer> listener)
	{
		mEventSourceDelegate.addListener(listener);
	}

	Map<String, TrackingReport> getVerificationEvents()
	{
		return Collections.unmodifiableMap(mVerificationEvents);
	}

	/**
	 * Builds one VASTProperty per JSON object in the array, skipping entries that are not objects.
	 * Missing fields become empty strings through optString. Any resourceType other than the two
	 * handled names yields an empty list. Example: two objects with type "JavaScriptResource" give
	 * two properties, each carrying apiFramework and browserOptional attributes.
	 */
	static List<VASTProperty> createVerificationResources(JSONArray resources, String resourceType)
	{
		List<VASTProperty> verificationResources = new ArrayList<VASTProperty>();

		int resourcesSize = resources.length();
		for (int i = 0; i < resourcesSize; i++) {
			JSONObject resource = resources.optJSONObject(i);
			if (resource != null)
			{
				if ("ExecutableResource".equals(resourceType))
				{
					VASTProperty executableResource = new VASTProperty(resourceType, resource.optString("data"));
					executableResource.addAttribute("apiFramework", resource.optString("apiFramework"));
					executableResource.addAttribute("type", resource.optString("type"));
					verificationResources.add(executableResource);
				}
				else if ("JavaScriptResource".equals(resourceType))
				{
					VASTProperty jsResource = new VASTProperty(resourceType, resource.optString("data"));
					jsResource.addAttribute("apiFramework", resource.optString("apiFramework"));
					jsResource.addAttribute("browserOptional", resource.optString("browserOptional"));
					verificationResources.add(jsResource);
				}
			}
		}
		return verificationResources;
	}

	@Override
	public boolean isValid()
	{
		// Only null is checked for the vendor, so an empty vendor string still passes; the
		// resource list must hold at least one entry.
		if (mVendor == null || mResources == null || mResources.isEmpty()) return false;

		return true;
	}

	@Override
	public void onVerificationEvent(String eventType, int viewabilityPercentage)
	{
		// Both guards return before the lookup, so without a broker or without listeners the
		// tracking report is not fired either.
		if (mBroker == null)
		{
			YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't signal VerificationEvent");
			return;
		}
		if (!mEventSourceDelegate.hasListeners())
		{
			YoLog.w(Constant.getLogTag(), "Warning : No event listeners - can't signal VerificationEvent");
			return;
		}

		TrackingReport trackingReport = mVerificationEvents.get(eventType);
		// Unknown event types are ignored. A percentage of zero or below skips listener
		// notification, but the report is still fired.
		if (trackingReport != null)
		{
			// Signal event to listeners
			if (viewabilityPercentage > 0) mEventSourceDelegate.notify(viewabilityPercentage);
			// Fire tracking report
			mBroker.fireTrackingReport(trackingReport);
		}

	}
}
