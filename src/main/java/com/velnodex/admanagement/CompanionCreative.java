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

/**
 * A companion or nonlinear creative. Its resources are keyed by type, and it fires creativeView
 * and click tracking only while visible.
 */
public final class CompanionCreative extends Creative
{
	private final List<VASTProperty> mProperties;
	private final String mAltText;
	private final Map<Resource.ResourceType, Resource> mResources;
	private final XmlNode mCompanionLocalExtensions;
	private boolean mVisible;

	CompanionCreative(CreativeData creativeData, AnalyticBroker analyticBroker)
	{
		super(creativeData);
		// EnumMap holds one resource per type. A later resource of the same type replaces an
		// earlier one.
		mResources = new EnumMap<Resource.ResourceType, Resource>(Resource.ResourceType.class);
		// Null collections default to empty ones so getters and isValid never see null. A missing
		// VideoClicks gets a default instance.
		mProperties = creativeData.mProperties == null ? Collections.<VASTProperty> emptyList() : creativeData.mProperties;
		mAltText = creativeData.mAltText;
		mTrackingMap = creativeData.mTrackingMap == null ? Collections.<String, TrackingReport> emptyMap() : creativeData.mTrackingMap;
		mVideoClicks = creativeData.mVideoClicks == null ? new VideoClicks() : creativeData.mVideoClicks;
		mBroker = analyticBroker;

		for (Resource resource : creativeData.mNonlinearResources)
		{
			mResources.put(resource.getResourceType(), resource);
		}
		mCompanionLocalExtensions = creativeData.mCompanionExtensions;
	}

	/**
	 * Null inputs or an invalid result give null. setNonLinear runs before validation.
	 */
	static CompanionCreative createCompanionCreative(JSONObject commonCreative, JSONObject companion, boolean nonLinear, AnalyticBroker analyticBroker)
	{
		if (commonCreative == null || companion == null) return null;

		CompanionCreative companionCreative = null;
		final CreativeData creativeData = prepareCreativeData(commonCreative, companion, analyticBroker);
		companionCreative = new CompanionCreative(creativeData, analyticBroker);
		companionCreative.setNonLinear(nonLinear);
		if (companionCreative.isValid()) return companionCreative;
		else return null;
	}

	private static CreativeData prepareCreativeData(JSONObject commonCreative, JSONObject companion, AnalyticBroker analyticBroker)
	{
		// Only keys present with a non-empty value become properties. The order here sets the
		// order of getProperties.
		final String companionPropertyKeysWorkAround[] =
		{
		    "id",
		    "width",
		    "height",
		    "assetWidth",
		    "assetHeight",
		    "expandedWidth",
		    "expandedHeight",
		    "apiFramework",
		    "adSlotId",
		    "pxRatio",
		    "renderingMode"
		};

		final CreativeData creativeData = Creative.prepareCreativeData(commonCreative);
		creativeData.mAdParameters = createAdParameters(companion.optJSONObject("adParameters"));
		creativeData.mProperties = new ArrayList<VASTProperty>();

		for (String key : companionPropertyKeysWorkAround)
		{
			if (!companion.optString(key).isEmpty())
				creativeData.mProperties.add(new VASTProperty(key, companion.optString(key)));
		}

		creativeData.mClickThroughTrackings = JSONUtil.toListOfString(companion.optJSONArray("clickTrackings"));
		creativeData.mClickThroughUrl = companion.optString("clickThrough");
		// VideoClicks is built only when a click-through URL or a click tracking exists. Otherwise
		// the constructor supplies an empty one.
		if (!TextUtils.isEmpty(creativeData.mClickThroughUrl) || !creativeData.mClickThroughTrackings.isEmpty())
		{
			creativeData.mVideoClicks = new VideoClicks(creativeData.mClickThroughUrl, creativeData.mClickThroughTrackings, null);
		}

		final JSONArray jsonTrackings = companion.optJSONArray("trackingEvents");
		creativeData.mTrackingMap = TrackingReport.createTrackingMap(jsonTrackings, TrackingReport.TrackingType.COMPANION, analyticBroker);

		creativeData.mNonlinearResources = new ArrayList<Resource>();
		final JSONArray resources = companion.optJSONArray("resources");
		if (resources != null)
		{
			for (int i = 0; i < resources.length(); i++)
			{
				final JSONObject resource = resources.optJSONObject(i);
				Resource newResource = Resource.createResource(resource);
				if (newResource != null)
					creativeData.mNonlinearResources.add(newResource);
			}
		}
		creativeData.mAltText = companion.optString("altText");
		// Companion-level extensions are merged into the creative-level ones.
		creativeData.mExtensions = mergeExtensionsForCompanion(XmlNode.createXmlNode(companion.optString("extensions")), creativeData.mExtensions);
		return creativeData;
	}

	/**
	*  Specifies the properties associated with a companion. These
	*  values define the recommended width and height that the creative should be rendered at.
	* @return A list of VASTProperty
	*/
	public List<VASTProperty> getProperties()
	{
		return Collections.unmodifiableList(mProperties);
	}

	/**
	 * Retrieves a specific VAST Property by name.
	 * @param name PROPERTY to search for
	 * @return The VASTProperty for specified name or null if not found
	 */
	public VASTProperty getProperty(final String name)
	{
		for (VASTProperty p : mProperties)
		{
			// The first property with a matching name wins.
			if (p.getName().equals(name)) return p;
		}
		return null;
	}

	/**
	* Specifies a URL pointing to a resource that should be rendered when
	* there is a click on the creative.
	* @return The click through URL
	*/
	public String getClickThroughUrl()
	{
		return mVideoClicks.getClickThroughUrl();
	}

	/**
	* Specifies alternate text that may be displayed as part of the companion rendering if the creative cannot be rendered in the space allotted.
	* @return Alternative text
	*/
	public String getAltText()
	{
		return mAltText;
	}

	/**
	* Specifies companion resources that should be rendered as a companion asset.
	* @return Resources associated with the companion, keyed by type
	*/
	public Map<Resource.ResourceType, Resource> getResources()
	{
		return Collections.unmodifiableMap(mResources);
	}

	/**
	* Specifies a resource associated with {@link Resource.ResourceType}
	* @return Resource whose type corresponds to {@link Resource.ResourceType} or null if not assigned
	*/
	public Resource getResource(Resource.ResourceType resourceType)
	{
		return mResources.get(resourceType);
	}

	/**
	 * Tells whether a companion creative is valid or not.
	*/
	@Override
	public boolean isValid()
	{
		// A companion is valid with a valid size and at least one resource. A companion with any
		// tracking event is valid even without resources.
		return (CreativeUtils.isValidSize(mProperties) && !mResources.isEmpty()) || !mTrackingMap.isEmpty();
	}

	/**
	 * Specifies that the end user has clicked on the companion's click through URL or Interactive Creative Asset.
	*/
	@Override
	public void onClickThrough()
	{
		// Clicks are ignored while hidden. A report fires only when click tracking URLs produce
		// one.
		if (!isVisible())
		{
			YoLog.w(Constant.getLogTag(), "Companion is not visible");
			return;
		}
		TrackingReport clickTracking = CreativeUtils.getClickTrackingReport(mVideoClicks.getClickTrackingUrls(), "CompanionClickTracking");
		if (clickTracking != null)
			mBroker.fireTrackingReport(clickTracking, this);
	}

	/**
	 * Companions take no named tracking events. Only creativeView (on becoming visible) and clicks
	 * are reported.
	 */
	@Override
	public void onTrackingEvent(String eventName)
	{
	}

	@Override
	public void setVisible(boolean visibility)
	{
		// creativeView fires only on a hidden-to-visible change. Repeated true calls do not
		// re-fire, but hiding and showing again fires again.
		if (mVisible != visibility)
		{
			mVisible = visibility;
			if (visibility)
			{
				TrackingReport trackingReport = mTrackingMap.get("creativeView");
				if (trackingReport != null) mBroker.fireTrackingReport(trackingReport, this);
			}
		}
	}

	public boolean isVisible()
	{
		return mVisible;
	}

	@Override
	public String toString()
	{
		final StringBuilder companionMetadata = new StringBuilder("\n--- Companion ---\n");

		// Properties
		for (VASTProperty vastProperty : mProperties)
		{
			companionMetadata.append("\n");
			companionMetadata.append(CustomStringBuilder.toIndentedString(vastProperty));
		}

		// Alt text
		companionMetadata.append(CustomStringBuilder.toIndentedString("\nAlt Text: " + mAltText));

		// Click trackings and click url
		companionMetadata.append(CustomStringBuilder.toIndentedString(mVideoClicks));

		// Resources
		for (Map.Entry<Resource.ResourceType, Resource> resource : mResources.entrySet())
		{
			companionMetadata.append(CustomStringBuilder.toIndentedString(resource.getValue()));
		}

		companionMetadata.append(super.toString());

		return companionMetadata.toString();
	}

	Map<String, TrackingReport> getTrackingMap()
	{
		return mTrackingMap;
	}

	List<String> getClickTrackingUrls()
	{
		return mVideoClicks.getClickTrackingUrls();
	}

	XmlNode getCompanionLocalExtensions()
	{
		return mCompanionLocalExtensions;
	}

	void prefetchResources(int limit)
	{
		CreativeUtils.prefetch(mResources, limit);
	}

	private static XmlNode mergeExtensionsForCompanion(final XmlNode companionExtensions, final XmlNode creativeExtensions)
	{
		// When both exist, the companion's children are appended into the creative's node, which
		// is changed in place. Otherwise whichever one is non-null is returned, possibly null.
		if (companionExtensions != null && creativeExtensions != null)
		{
			// append the companion extensions to the creative extensions
			for (XmlNode child : companionExtensions.getChildren())
			{
				creativeExtensions.addChild(child);
			}
			return creativeExtensions;
		}
		else
			return (companionExtensions != null) ? companionExtensions : creativeExtensions;
	}
}
