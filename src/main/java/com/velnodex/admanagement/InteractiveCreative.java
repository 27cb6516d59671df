package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.YoLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An interactive creative: a webview source with its properties, the associated
 * NonLinearCreatives sharing its API framework and, for SIMID, the interactive
 * start tracking event.
 */
public final class InteractiveCreative implements XmlValidation, CreativeEventHandler {

  private final List<VASTProperty> mProperties;
  private final String mSource;
  private final AnalyticBroker mBroker;
  private VASTProperty mAdParameters;
  private TrackingReport mTracking;
  private long mAdvertDuration;
  private List<NonLinearCreative> mNonLinearCreatives;
  private boolean mVisible;

  InteractiveCreative(Creative.CreativeData data, AnalyticBroker b) {
    mSource = data.mICSource;
    // Properties must be assigned before isSIMID runs below, because isSIMID reads them.
    mProperties = data.mProperties != null ? data.mProperties : Collections.<VASTProperty>emptyList();
    mBroker = b;

    // The interactiveStart report is kept only for SIMID; for any other framework it is discarded
    // here.
    if (isSIMID()) {
      mTracking = data.mInteractiveTracking;
    }
  }

  /**
   * Construct the associated InteractiveCreative parsing the data and the
   * interactive start tracking event.
   *
   * @param nodeIC    The node containing InteractiveCreative data
   * @param nodeTW The node containing the associated trackingEvents
   * @param b The AnalyticBroker to handle the tracking events if present
   * @return The velnodex InteractiveCreative object or null
   */
  static InteractiveCreative createInteractiveCreative(JSONObject nodeIC, JSONArray nodeTW, AnalyticBroker b) {
    if (nodeIC != null) {
      Creative.CreativeData data = prepareCreativeData(nodeIC, nodeTW, b);
      InteractiveCreative interactiveCreative = new InteractiveCreative(data, b);
      return interactiveCreative.isValid() ? interactiveCreative : null;
    }

    return null;
  }

  /**
   * Extracts the various CreativeData from the construction nodes
   *
   * @param node The node containing VAST InteractiveCreative node data
   * @param nodeTW The node containing the associated trackingEvents
   * @param b The AnalyticBroker to handle the tracking events if present
   * @return CreativeData populated with all the collected data
   */
  static Creative.CreativeData prepareCreativeData(JSONObject node, JSONArray nodeTW, AnalyticBroker b) {
    Creative.CreativeData data = new Creative.CreativeData();

    // A null node yields empty data with a null source, which isValid rejects.
    if (node != null) {
      List<VASTProperty> properties = new ArrayList<VASTProperty>();

      // These three properties are always added, with "" for a missing key, so getProperty finds
      // them on parsed data even when absent from the JSON.
      properties.add(
              new VASTProperty("type", node.optString("type")));

      properties.add(
              new VASTProperty("apiFramework", node.optString("apiFramework")));

      properties.add(
              new VASTProperty("variableDuration",
                               node.optString("variableDuration")));

      // Collect the interactive tracking events
      Map<String, TrackingReport> tracking =
              TrackingReport.createTrackingMap(nodeTW, TrackingReport.TrackingType.INTERACTIVE, b);
      // An empty "data" value makes isValid fail, so the creative is dropped.
      data.mICSource = node.optString("data");
      data.mProperties = properties;
      // Of the interactive tracking events, only interactiveStart is kept; it is null when not
      // declared.
      data.mInteractiveTracking = tracking.get("interactiveStart");
    }

    return data;
  }

  /**
   * Gets the associated AdParameters element
   *
   * @return the AdParameters element or null
   */
  public VASTProperty getAdParameters() {
    return mAdParameters;
  }

  /**
   * Gets the NonLinearCreatives - may be of either static or dynamic type
   *
   * @return the NonLinearCreative or null
   */
  public List<NonLinearCreative> getNonLinearCreatives() {
    // Null until initialise has been called.
    return mNonLinearCreatives;
  }

  /**
   * Gets the duration to associate with this overall Advert
   *
   * @return the duration of this Advert in ms or zero if not known
   */
  public long getAdvertDuration() {
    return mAdvertDuration;
  }

  /**
   * Provides access to a list of {@link VASTProperty} properties for this Interactive Creative.
   *
   * @return List of {@link VASTProperty} properties
   */
  public List<VASTProperty> getProperties() {
    return Collections.unmodifiableList(mProperties);
  }

  /**
   * Search specific {@link VASTProperty} property by name in this InteractiveCreative.
   *
   * @return the {@link VASTProperty} specified by name or null
   */
  public VASTProperty getProperty(String attribute) {
    for (VASTProperty property : mProperties) {
      if (property.getName().equals(attribute)) {
        return property;
      }
    }

    return null;
  }

  /**
   * Gets the source URL for the webview
   *
   * @return the source URL or null
   */
  public String getSource() {
    return mSource;
  }

  /**
   * Used to check the visibility of this Creative
   *
   * @return Flag as to whether this Creative is currently visible
   */
  public boolean isVisible() {
    return mVisible;
  }

  /**
   * Create a nicely formatted string representation of the InteractiveCreative object
   *
   * @return A detailed string representation of the InteractiveCreative
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder("\nInteractiveCreative source:");
    builder.append(mSource);

    if (!mProperties.isEmpty()) {
      builder.append("\nProperties: ");
    }
    for (VASTProperty prop : mProperties) {
      builder.append("\n");
      builder.append(CustomStringBuilder.toIndentedString(prop));
    }

    if (mTracking != null) {
      builder.append("\nTracking event: ");
      builder.append(CustomStringBuilder.toIndentedString("\n " + mTracking.toString()));
    }

    return builder.toString();
  }

  /**
   * Set up all the associated data
   *
   * @param adParams - VASTProperty containing the AdParametes
   * @param advertDuration - The overall duration
   * @param nonLinearCreatives - List of the associated NonLinearCreatives
   */
  void initialise(
          final VASTProperty adParams, long advertDuration, final List<NonLinearCreative> nonLinearCreatives) {
    mAdParameters = adParams;
    mAdvertDuration = advertDuration;
    // Each call replaces the list. Nonlinear creatives are kept only when their apiFramework
    // exactly equals this creative's. If this creative has no apiFramework, the list stays empty
    // and nonLinearCreatives is not read.
    mNonLinearCreatives = new ArrayList<NonLinearCreative>();

    VASTProperty prop = getProperty("apiFramework");
    if (prop != null) {
      String icapi = prop.getValue();
      for (NonLinearCreative creative : nonLinearCreatives) {
        VASTProperty apiProp = creative.getProperty("apiFramework");
        if (apiProp != null && apiProp.getValue().equals(icapi)) {
          mNonLinearCreatives.add(creative);
        }
      }
    }
  }

  /**
   * Used to check if this is a SIMID interactive creative
   *
   * @return Flag as to whether this Creative is a SIMID webview
   */
  boolean isSIMID() {
    VASTProperty prop = getProperty("apiFramework");
    // Exact, case-sensitive comparison.
    return prop != null && prop.getValue().equals("SIMID");
  }

  /**
   * Retrieves the associated tracking event
   *
   * @return The Interactive Start TrackingReport or null
   */
  TrackingReport getTracking() {
    return mTracking;
  }

  /**
   * Provides an updated tracking event report
   *
   * @param tr New tracking event report
   */
  void setTracking(TrackingReport tr) {
    // A report set here for a non-SIMID creative is stored, but setVisible never fires it.
    mTracking = tr;
  }

  /**
   * Returns true if this is a valid object
   *
   * @return true if this is valid, false otherwise.
   */
  @Override
  public boolean isValid() {
    // Validity depends only on a non-empty source; the properties are not checked.
    return !TextUtils.isEmpty(mSource);
  }

  /**
   * No support for click tracks with interactive creatives
   */
  @Override
  public void onClickThrough() {}

  /**
   * Method to fire associated custom tracking events
   * This is to be called by a client application which has visibility of the Communication
   * Protocol between a player implementation and the Interactive Creative webview.
   *
   * Nothing is fired while the webview is not visible, when the tracker is not a valid URL,
   * or when the creative is not SIMID.
   */
  @Override
  public void onTrackingEvent(String trackingEvent) {

    // Checks run in this order: visibility, URL syntax, then SIMID. A well-formed URL on a
    // non-SIMID creative is dropped without a log line.
    if (!mVisible) {
      YoLog.w(Constant.getLogTag(), "Interactive Creative is not visible");
      return;
    }

    try {
      // Only the syntax and a known protocol are checked; nothing is fetched.
      new URL(trackingEvent);
    } catch (final MalformedURLException e) {
      YoLog.w(Constant.getLogTag(), "Invalid custom tracker URL");
      return;
    }

    if (isSIMID()) {
      mBroker.fireTrackingReport(new TrackingReport("custom", trackingEvent));
    }
  }

  /**
   * Update the overall duration for the InteractiveCreative
   *
   * @param duration - New duration as if passed by SDK
   */
  void setDuration(long duration) {
    mAdvertDuration = duration;
  }

  /**
   * Method to set the visibility flag on this InteractiveCreative and fire associated events.
   * This is to be called by a client application which is displaying the InteractiveCreative.
   * Should not be called for a hidden InteractiveCreative.
   *
   * @param flag Flag as to whether to set this InteractiveCreative as visible or hidden.
   */
  @Override
  public void setVisible(boolean flag) {
    // Fires only on a hidden-to-visible transition, so interactiveStart repeats each time the
    // creative is shown again after being hidden.
    if (mVisible != flag) {
      mVisible = flag;
      if (flag && isSIMID()) {
        /* Only fire tracking events for webviews if they are known - for SIMID this
         * means after the webview handshake is successfully received
         */
        if (mTracking != null) {
          mBroker.fireTrackingReport(mTracking);
        }
      }
    }
  }
}
