package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.JSONUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Icon is a representation of an industry icon declared in a VAST 4+ document.
 * <p/>
 * It holds the icon's properties, its resources keyed by {@link Resource.ResourceType},
 * its click data and its click fallback images, and fires the icon's view and
 * click tracking through the {@link AnalyticBroker}.
 */
public final class IndustryIcon implements XmlValidation, CreativeEventHandler {

  private final List<VASTProperty> mProperties;
  /**
   * EnumMap keeps at most one resource per type, so a later resource of the same type replaces an
   * earlier one. Iteration follows the enum's declaration order, not the order of the source
   * document.
   */
  private final Map<Resource.ResourceType, Resource> mResources = new EnumMap<Resource.ResourceType, Resource>(Resource.ResourceType.class);
  private final VideoClicks mVideoClicks;
  private final List<IconClickFallbackImage> mClickFallbackImages;
  private final AnalyticBroker mBroker;

  private boolean mVisible;
  /**
   * Parameterised constructor creating an IndustryIcon object with supplied
   * parameters.
   *
   * @param p list of {@link VASTProperty} properties
   * @param r list of {@link Resource} resources
   * @param v {@link VideoClicks} object
   * @param i List of {@link IconClickFallbackImage} fallback images
   * @param b {@link AnalyticBroker} object for event dispatch
   */
  IndustryIcon(List<VASTProperty> p, List<Resource> r, VideoClicks v, List<IconClickFallbackImage> i, AnalyticBroker b) {
    // Null lists and clicks are replaced with empty ones so the getters, toString and the tracking
    // methods never have to null-check these fields.
    mProperties = p != null ? p : Collections.<VASTProperty>emptyList();
    mVideoClicks = v != null ? v : new VideoClicks();
    mClickFallbackImages = i != null ? i : Collections.<IconClickFallbackImage>emptyList();
    mBroker = b;

    if (r != null) {
      for (Resource resource : r) {
        // A duplicate type overwrites the earlier entry: the last resource of each type wins.
        mResources.put(resource.getResourceType(), resource);
      }
    }
  }

  /**
   * Builds {@link IndustryIcon} from JSON data.
   *
   * @param json Icon JSON data.
   * @param b    {@link AnalyticBroker} object for event dispatch
   * @return IndustryIcon object or null.
   */
  static IndustryIcon createIndustryIcon(JSONObject json, AnalyticBroker b) {

    // Only these keys become properties, in this order rather than the JSON's order. A key that is
    // present is added even with an empty value; isValid then rejects empty required values.
    String[] strings = {
            "program",
            "width",
            "height",
            "xPosition",
            "yPosition",
            "duration",
            "offset",
            "apiFramework",
            "pxRatio",
            "altText",
            "hoverText"
    };

    List<VASTProperty> properties = new ArrayList<VASTProperty>();

    for (String value : strings) {

      if (json.has(value)) {
        properties.add(new VASTProperty(value, json.optString(value)));
      }
    }

    List<Resource> r = new ArrayList<Resource>();
    JSONArray array = json.optJSONArray("resources");
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        // Entries that createResource rejects (returns null for) are dropped without logging.
        JSONObject o = array.optJSONObject(i);
        Resource resource = Resource.createResource(o);
        if (resource != null) {
          r.add(resource);
        }
      }
    }

    // This may be null; the constructor then substitutes an empty VideoClicks.
    VideoClicks videoClicks = createVideoClicks(json);

    List<IconClickFallbackImage> fallBackImages = createIconFallbackImages(json);

    IndustryIcon icon = new IndustryIcon(properties, r, videoClicks, fallBackImages, b);

    // Null when any required property is empty or missing, or when no resource survived parsing.
    return icon.isValid() ? icon : null;
  }

  /**
   * Builds {@link VideoClicks} from JSON data.
   *
   * @param json Icon JSON data.
   * @return VideoClicks object or null.
   */
  private static VideoClicks createVideoClicks(JSONObject json) {
    // optString yields "" for a missing key. The "viewTrackings" array is stored as the custom
    // clicks, which getViewTrackingUrls and setVisible read back as view trackings.
    String toClickThrough = json.optString("clickThrough");
    List<String> customClicks = JSONUtil.toListOfString(json.optJSONArray("viewTrackings"));

    if (TextUtils.isEmpty(toClickThrough) && customClicks.isEmpty()) {
      return null;
    } else if (TextUtils.isEmpty(toClickThrough)) {
      // Without a clickThrough, any "clickTrackings" are ignored and only the view trackings are
      // kept.
      return new VideoClicks(null, null, customClicks);
    } else {
      return new VideoClicks(
              json.optString("clickThrough"),
              JSONUtil.toListOfString(json.optJSONArray("clickTrackings")),
              customClicks);
    }
  }

  /**
   * Builds {@link IconClickFallbackImage} from JSON data.
   *
   * @param json Icon JSON data.
   * @return List of IconClickFallbackImage objects.
   */
  private static List<IconClickFallbackImage> createIconFallbackImages(JSONObject json) {
    List<IconClickFallbackImage> list = new ArrayList<IconClickFallbackImage>();

    JSONArray array = json.optJSONArray("fallbackImages");
    if (array != null) {
      for (int i = 0; i < array.length(); i++) {
        JSONObject o = array.optJSONObject(i);
        IconClickFallbackImage image = IconClickFallbackImage.createIconClickFallbackImage(o);
        if (image != null) {
          list.add(image);
        }
      }
    }

    return list;
  }

  /**
   * Provides access to a list of {@link VASTProperty} properties for this IndustryIcon.
   *
   * @return List of {@link VASTProperty} properties
   */
  public List<VASTProperty> getProperties() {
    // Read-only view over the stored list, not a copy.
    return Collections.unmodifiableList(mProperties);
  }

  /**
   * Search specific {@link VASTProperty} property by name in this IndustryIcon.
   *
   * @return the {@link VASTProperty} specified by name or null
   */
  public VASTProperty getProperty(String attribute) {
    for (VASTProperty property : mProperties) {
      // Exact, case-sensitive match; the first property with the name wins.
      if (property.getName().equals(attribute)) {
        return property;
      }
    }

    return null;
  }

  /**
   * Gets the IndustryIcon click through URL
   *
   * @return the click through URL or null
   */
  public String getClickThroughUrl() {
    return mVideoClicks.getClickThroughUrl();
  }

  /**
   * Used to check the visibility of this IndustryIcon
   *
   * @return Flag as to whether this IndustryIcon is currently visible
   */
  public boolean isVisible() {
    return mVisible;
  }

  /**
   * Provides access to the associated {@link Resource} resources
   *
   * @return Map of this IndustryIcon's resources implemented as {@link Resource} objects.
   */
  public Map<Resource.ResourceType, Resource> getResources() {
    return Collections.unmodifiableMap(mResources);
  }

  /**
   * Search specific {@link Resource} resource by type.
   *
   * @return The {@link Resource} of the given type or null
   */
  public Resource getResource(Resource.ResourceType type) {
    return mResources.get(type);
  }

  /**
   * Provides access to the associated {@link IconClickFallbackImage} fallback images
   *
   * @return List of this IndustryIcon's fallback image resources implemented
   * as {@link IconClickFallbackImage} objects.
   */
  public List<IconClickFallbackImage> getClickFallbackImages() {
    return Collections.unmodifiableList(mClickFallbackImages);
  }

  /**
   * Create a nicely formatted string representation of the entire Icon object
   *
   * @return A detailed string representation of the Icon and its resources
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append(mVideoClicks.toString());

    if (!mProperties.isEmpty()) {
      builder.append("\nIcon Properties: ");
    }
    for (VASTProperty property : mProperties) {
      builder.append("\n");
      builder.append(CustomStringBuilder.toIndentedString(property));
    }

    if (!mResources.isEmpty()) {
      builder.append("\nIcon Resource(s): ");
    }
    for (Map.Entry<Resource.ResourceType, Resource> entry : mResources.entrySet()) {
      builder.append(CustomStringBuilder.toIndentedString(entry.getValue()));
    }

    if (!mClickFallbackImages.isEmpty()) {
      builder.append("\nIcon Click Fallback Images: ");
    }
    for (IconClickFallbackImage image : mClickFallbackImages) {
      builder.append("\n");
      builder.append(CustomStringBuilder.toIndentedString(image));
    }

    return builder.toString();
  }

  /**
   * Provides the list of view tracking URLs
   *
   * @return list of view tracking URLs.
   */
  List<String> getViewTrackingUrls() {
    return mVideoClicks.getCustomClicks();
  }

  /**
   * Generates a string list of click tracking URL
   *
   * @return a string list of click tracking URL.
   */
  List<String> getClickTrackingUrls() {
    return mVideoClicks.getClickTrackingUrls();
  }

  /**
   * Returns true if this is a valid object
   *
   * @return true if this is valid, false otherwise.
   */
  @Override
  public boolean isValid() {
    VASTProperty program = null;
    VASTProperty width = null;
    VASTProperty height = null;
    VASTProperty xPosition = null;
    VASTProperty yPosition = null;

    // Presence is all that is checked, not whether values are numeric. If a name repeats, the last
    // non-empty value is kept.
    for (VASTProperty property : mProperties) {
      if ("program".equals(property.getName()) && !TextUtils.isEmpty(property.getValue())) {
        program = property;
      } else if ("width".equals(property.getName()) && !TextUtils.isEmpty(property.getValue())) {
        width = property;
      } else if ("height".equals(property.getName()) && !TextUtils.isEmpty(property.getValue())) {
        height = property;
      } else if ("xPosition".equals(property.getName()) && !TextUtils.isEmpty(property.getValue())) {
        xPosition = property;
      } else if ("yPosition".equals(property.getName()) && !TextUtils.isEmpty(property.getValue())) {
        yPosition = property;
      }
    }

    // At least one resource of any type is also required.
    return width != null && height != null && program != null && xPosition != null &&
            yPosition != null && !mResources.isEmpty();
  }

  /**
   * Record a click through event, firing the click trackings while the Icon is visible.
   */
  @Override
  public void onClickThrough() {
    // A click while hidden is dropped, not queued for later.
    if (isVisible()) {
      List<String> trackings = mVideoClicks.getClickTrackingUrls();
      if (!trackings.isEmpty()) {
        TrackingReport report =
                CreativeUtils.getClickTrackingReport(trackings, "IconClickTracking");
        mBroker.fireTrackingReport(report, this);
      }
    }
  }

  /**
   * Method to set the visibility flag on this Icon and fire associated viewTrackings
   * This is to be called by a client application which is displaying the Icon.
   * Should not be called for a hidden Icon.
   *
   * @param flag Flag as to whether to set this Icon as visible or hidden.
   */
  @Override
  public void setVisible(boolean flag) {
    // Tracking fires only on a hidden-to-visible transition. Repeated setVisible(true) calls fire
    // once; hiding and re-showing fires again.
    if (mVisible != flag) {
      mVisible = flag;

      if (flag && !mVideoClicks.getCustomClicks().isEmpty()) {
        TrackingReport report =
                new TrackingReport("IconViewTracking", mVideoClicks.getCustomClicks());
        mBroker.fireTrackingReport(report, this);
      }
    }
  }

  /**
   * @see CreativeEventHandler#onTrackingEvent(String)
   */
  @Override
  public void onTrackingEvent(String event) {}
}
