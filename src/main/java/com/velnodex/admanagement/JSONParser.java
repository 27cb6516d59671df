package com.velnodex.admanagement;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a JSON stream content using {@link AnalyticBroker} and generate an
 * associated {@link AnalyticPayload}.
 * If the provided content is not valid JSON the parser records a parsing
 * error and returns no payload.
 * <p/>
 * Parsing method:
 * <ol>
 * <li>Parse the session node</li>
 * <li>Parse all available pods  (may only be prefetched ones)</li>
 * <li>Parse all 'regular' breaks found, and for each:</li>
 * <ul>
 * <li>Retrieve associated Pod and apply for linear PodItem content replacement</li>
 * <li>Create an AdBreak object populated with the BreakItem and obtained PodItem data, add to list</li>
 * <li>Retrieve NonLinear and Display content for the associated Pod, create new
 * breaks, add to NonLinear and Display list respectively</li>
 * </ul>
 * <li>Parse all {@link Avail} objects found, and for each:</li>
 * <ul>
 * <li>Resolve it against its linear AdBreak if present in the payload</li>
 * <li>Otherwise add it to the list of unresolved Avails</li>
 * </ul>
 * </ol>
 * After parsing all available Breaks the Parser retrieves the Stream Actions,
 * and creates the final {@link Action} list.
 */
final class JSONParser {

  /**
   * These collections accumulate across calls: parsing twice with the same instance would append
   * duplicate breaks, avails and actions.
   */
  final List<Action> mActionList = new ArrayList<Action>();
  final Session.StreamData mStreamData = new Session.StreamData();
  final List<AdBreak> mLinearAdBreaks = new ArrayList<AdBreak>();
  final List<AdBreak> mNonLinearAdBreaks = new ArrayList<AdBreak>();
  final List<AdBreak> mDisplayAdBreaks = new ArrayList<AdBreak>();
  final Map<String, Pod> mPodsMap = new HashMap<String, Pod>();
  final List<Avail> mAvailList = new ArrayList<Avail>();
  final AnalyticBroker mBroker;
  private final String mData;

  /**
   * Construct a JSONParser object.
   *
   * @param data   raw data text from a stream.
   * @param broker {@link AnalyticBroker} active broker entity.
   */
  public JSONParser(String data, AnalyticBroker broker) {
    mData = data;
    mBroker = broker;
  }

  /**
   * Static convenience method to parse the JSON document and create the associated {@link AnalyticPayload}
   *
   * @param data   raw JSON text from a stream.
   * @param broker {@link AnalyticBroker} active broker object.
   * @return the newly created payload object or null.
   */
  public static AnalyticPayload parse(String data, AnalyticBroker broker) {
    return new JSONParser(data, broker).parse();
  }

  /**
   * Method to parse the JSON document.
   *
   * @return the newly created payload object or null in case of errors
   */
  public AnalyticPayload parse() {

    AnalyticPayload payload = null;
    try {
      // Only a malformed document produces the JSONException. It yields a null payload and exactly
      // one recorded parsing error.
      JSONObject json = new JSONObject(mData);

      // The order matters. Pods must be parsed before breaks, because breaks resolve pod ids
      // through mPodsMap. Breaks must be parsed before avails, because resolveAvail searches
      // mLinearAdBreaks.
      parseSession(json.optJSONObject("session"));

      parsePods(json.optJSONArray("pods"));

      parseBreaks(json.optJSONArray("breaks"));

      // Breaks with an invalid time offset are removed only at the end of parseAvails, after its
      // early return. They are therefore removed only when the avails array is non-empty.
      parseAvails(json.optJSONArray("avails"));

      parseActionList(json.optJSONArray("actions"));

      payload = new AnalyticPayload(mLinearAdBreaks, mNonLinearAdBreaks, mDisplayAdBreaks, mStreamData, mActionList,
              mData.getBytes(StandardCharsets.UTF_8));
      payload.setPods(mPodsMap);

      payload.setAvails(mAvailList);
    } catch (final JSONException e) {
      YoLog.e(Constant.getLogTag(), "Failed to parse json data");
      mBroker.getParsingErrorsList().add(new ParsingErrors.Error(null, "Document is not recognised as JSON"));
    }

    return payload;
  }

  /**
   * Method needed to parse the 'breaks' array
   *
   * @param array - The breaks array in JSON format
   */
  void parseBreaks(JSONArray array) {
    if (array == null) {
      return;
    }

    for (int i = 0; i < array.length(); i++) {
      JSONObject breakItem = array.optJSONObject(i);
      List<String> podIdList = JSONUtil.toListOfString(breakItem.optJSONArray("pods"));
      // A break with no pods, or with at least one pod holding a linear item, becomes a linear
      // break. Data from every listed pod is merged into it, in list order.
      if (mayHaveReplacedContent(podIdList)) {
        AdBreak linearAdBreak = AdBreak.createLinearAdBreak(breakItem, mBroker);
        for (String podId : podIdList) {
          YoLog.d(
                  256, Constant.getLogTag(),
                  "Merging break-level PodItem data from Pod:" + podId);

          linearAdBreak.populateLinearPodItemData(fetchPod(podId));
        }

        // The break is aligned by the broker before it is stored.
        mBroker.alignAdBreak(linearAdBreak);
        mLinearAdBreaks.add(linearAdBreak);
      }

      // This runs for every break, whether or not a linear break was created from it.
      createNonLinearAndDisplayAdBreaks(breakItem);
    }
  }

  /**
   * Method needed to parse the 'actions' array
   *
   * @param array - The actions array in JSON format
   */
  void parseActionList(JSONArray array) {
    if (array == null) {
      return;
    }

    for (int i = 0; i < array.length(); i++) {

      JSONObject actionItem = array.optJSONObject(i);
      Action action = Action.createAction(actionItem);

      if (action != null) {
        mActionList.add(action);
      } else {
        YoLog.e(Constant.getLogTag(),
                "Action for break: " + actionItem.optString("velnodexId") +
                        " could not be created: " + actionItem.optString("type"));
      }
    }
  }

  /**
   * Parse a session node
   *
   * @param session the node to be parsed
   */
  void parseSession(JSONObject session) {
    if (session == null) {
      return;
    }

    // The has() check keeps an absent key as null rather than the "" that optString would return.
    mStreamData.mSessionIdentifier =
            session.has("identifier") ? session.optString("identifier") : null;

    mStreamData.mHostNode =
            session.has("urlDomain") ? session.optString("urlDomain") : null;

    mStreamData.mHostSuffix =
            session.has("urlSuffix") ? session.optString("urlSuffix") : null;

    mStreamData.mSdkSuffix =
            session.has("sdkSuffix") ? session.optString("sdkSuffix") : null;

    mStreamData.mKeepAliveSuffix =
            session.has("keepAliveSuffix") ? session.optString("keepAliveSuffix") : null;

    mStreamData.mDuration = ConversionUtils.timeStringtoMillis(session.optString("duration"), 0);

    String pdtinitial = session.optString("pdtinitial");
    String pdtstart = session.optString("pdtstart");
    String pdtend = session.optString("pdtend");
    mStreamData.setPdtValues(pdtinitial, pdtstart, pdtend);

  }

  /**
   * Parse all available pods  (may only be prefetched ones)
   *
   * @param array with all pods node
   */
  void parsePods(JSONArray array) {
    if (JSONUtil.isEmpty(array)) {
      return;
    }

    for (int i = 0; i < array.length(); i++) {
      JSONObject podObject = array.optJSONObject(i);
      Pod pod = Pod.createPod(podObject, mBroker);

      if (pod != null) {
        // A duplicate velnodexId replaces the earlier pod, so the last pod with that id wins.
        mPodsMap.put(pod.getVelnodexId(), pod);
      } else {
        YoLog.e(Constant.getLogTag(),
                "Pod could not be created: " + podObject.optString("velnodexId"));
      }
    }
  }

  /**
   * Parse all available avails. Resolve those with associated breaks in the
   * payload, generating valid ads. Otherwise add the unresolved Avail to the list
   */
  void parseAvails(JSONArray array) {
    if (JSONUtil.isEmpty(array)) {
      return;
    }

    for (int i = 0; i < array.length(); i++) {

      JSONObject availObject = array.optJSONObject(i);
      Avail availItem = Avail.createAvail(availObject);

      if (availItem != null) {
        if (!resolveAvail(availItem)) {
          YoLog.d(
                  256,
                  Constant.getLogTag(),
                  "Avail " + availItem.getVelnodexId() +
                          " not resolved in parser, adding to payload");
          // Unresolved avails travel in the payload so they can be resolved later against breaks
          // that arrive afterwards.
          mAvailList.add(availItem);
        }
      } else {
        YoLog.e(Constant.getLogTag(),
                "Avail could not be created: " + availObject.optString("velnodexId"));
      }
    }

    removeInvalidBreaks();
  }

  /**
   * Method to retrieve a {@link Pod} object.
   * If the current payload doesn't contain the requested Pod data, the parser
   * invokes the
   * {@link AnalyticBroker#getPod(String)} method to verify
   * if the payload has already been pre-fetched.
   *
   * @param id - The Pod identifier attribute
   * @return the populated {@link Pod} object or null if not found.
   */
  Pod fetchPod(String id) {

    // Pods from this payload take precedence over pods prefetched by the broker.
    Pod pod = mPodsMap.get(id);
    if (pod != null) {
      return pod;
    }

    YoLog.d(256, Constant.getLogTag(),
            "Pod " + id + " not found in payload, checking prefetched");

    return mBroker.getPod(id);
  }

  /**
   * Attempt to resolve an Avail against its AdBreak and link up the corresponding Ads if possible
   *
   * @param avail The Avail object to attempt to resolve
   * @return true if we have found the corresponding AdBreak, false otherwise
   */
  boolean resolveAvail(Avail avail) {
    boolean resolve = false;
    // The search runs from the most recently added break backwards. Only the first matching break
    // is used, so if ids repeat, the latest break wins.
    for (int i = mLinearAdBreaks.size() - 1; i >= 0; i--) {

      AdBreak breakItem = mLinearAdBreaks.get(i);

      if (breakItem.getVelnodexId() != null && breakItem.getVelnodexId().equals(avail.getBreakId())) {

        YoLog.d(256, Constant.getLogTag(),
                "Break " + breakItem.getVelnodexId() + " matched with Avail");

        // An empty avail resolves no ads. It only extends the break duration, and it marks a
        // single-avail break as resolved. It still counts as resolved, so it is not kept in the
        // unresolved list.
        if (avail.ismEmpty()) {
          YoLog.d(256, Constant.getLogTag(),
                  "Avail " + avail.getVelnodexId() + " declares empty - FBU");

          adjustAdBreakDurationWithAvail(breakItem, avail);
          // If avail is empty, and it is a Single Avail - declare it resolved
          if (AdBreak.Category.SINGLEAVAIL == breakItem.getCategory()) {
            YoLog.d(256, Constant.getLogTag(),
                    "Final Avail in Single Avail break now resolved");
            breakItem.setStatus(AdBreak.AdBreakStatus.RESOLVED);
          }
        } else {
          avail.resolve(breakItem, fetchPod(avail.getPodId()));
        }

        resolve = true;
        break;
      }
    }

    return resolve;
  }

  /**
   * Adjust the AdBreak duration if the avail's end time exceeds the break end time
   *
   * @param adBreak - The AdBreak to adjust the duration of
   * @param last    - The associated avail (the last in break)
   */
  void adjustAdBreakDurationWithAvail(AdBreak adBreak, Avail last) {
    long availEndTime = last.getTimeOffset() + last.getDuration();
    // 250 ms tolerance. Example: a break starting at 10000 ends at 40000. An avail at 35000
    // lasting 5200 ends at 40200, which is within tolerance, so nothing changes. Lasting 5300, it
    // ends at 40300, past 40250, and the duration becomes 30300.
    if (availEndTime > (adBreak.getEndTime() + 250)) {
      // The int cast truncates differences beyond Integer.MAX_VALUE milliseconds.
      adBreak.setDuration((int) (availEndTime - adBreak.getStart()));
      YoLog.w(Constant.getLogTag(),
              "Break duration adjusted to align with last advert: " + adBreak.getDuration());
    }
  }

  /**
   * Method to add NonLinear and Display Ad breaks
   *
   * @param breakItem breakItem from JSON containing nonlinear & display data
   */
  void createNonLinearAndDisplayAdBreaks(JSONObject breakItem) {

    List<String> podIds = JSONUtil.toListOfString(breakItem.optJSONArray("pods"));
    // One offset and position are shared by every nonlinear and display break built from this
    // break.
    long timeOffset = ConversionUtils.timeStringtoMillis(breakItem.optString("timeOffset"));
    String position = breakItem.optString("position");

    for (String podId : podIds) {

      Pod pod = fetchPod(podId);
      // Unknown pod ids are skipped without logging.
      if (pod == null) {
        continue;
      }

      if (pod.getPodItem(AdBreak.BreakType.NONLINEAR) != null) {
        AdBreak nonLinearAdBreak =
                AdBreak.createNonLinearOrDisplayAdBreak(
                        AdBreak.BreakType.NONLINEAR, pod, timeOffset, position, mBroker);

        if (nonLinearAdBreak != null) {
          mNonLinearAdBreaks.add(nonLinearAdBreak);
        } else {
          YoLog.e(Constant.getLogTag(), "Nonlinear break could not be created");
        }
      }

      if (pod.getPodItem(AdBreak.BreakType.DISPLAY) != null) {
        AdBreak displayAdBreak =
                AdBreak.createNonLinearOrDisplayAdBreak(
                        AdBreak.BreakType.DISPLAY, pod, timeOffset, position, mBroker);

        if (displayAdBreak != null) {
          mDisplayAdBreaks.add(displayAdBreak);
        } else {
          YoLog.e(Constant.getLogTag(), "Display break could not be created");
        }
      }
    }
  }

  /**
   * Remove all adBreaks with invalid time offsets
   */
  void removeInvalidBreaks() {

    // Iterating backwards keeps the indices of entries not yet visited unchanged after a removal.
    for (int i = mLinearAdBreaks.size() - 1; i >= 0; i--) {
      if (mLinearAdBreaks.get(i).getStart() == -1) {
        YoLog.d(256, Constant.getLogTag(),
                "Removing linear break from payload with invalid timeOffset");
        mLinearAdBreaks.remove(i);
      }
    }

    for (int i = mNonLinearAdBreaks.size() - 1; i >= 0; i--) {
      if (mNonLinearAdBreaks.get(i).getStart() == -1) {
        YoLog.d(256, Constant.getLogTag(),
                "Removing nonlinear break from payload with invalid timeOffset");
        mNonLinearAdBreaks.remove(i);
      }
    }

    for (int i = mDisplayAdBreaks.size() - 1; i >= 0; i--) {
      if (mDisplayAdBreaks.get(i).getStart() == -1) {
        YoLog.d(256, Constant.getLogTag(),
                "Removing display break from payload with invalid timeOffset");
        mDisplayAdBreaks.remove(i);
      }
    }
  }

  /**
   * Determine if this break may declare linear Ads: true when no pods are
   * listed, or when any listed pod has a linear PodItem.
   *
   * @param podIdList - The list of pods, if available
   * @return true if this break may contain ads, otherwise false
   */
  boolean mayHaveReplacedContent(List<String> podIdList) {

    // A break listing no pods is still treated as possibly linear.
    if (podIdList.isEmpty()) {
      return true;
    }

    for (String podId : podIdList) {

      Pod pod = fetchPod(podId);
      if (pod != null && pod.getPodItem(AdBreak.BreakType.LINEAR) != null) {
        return true;
      }
    }

    return false;
  }

  /**
   * Static parsing of a URL Only document with link to the full content
   *
   * @param text - Raw text document
   * @return - the payload referencing the document's URL
   * @throws JSONException if the document cannot be successfully parsed as JSON
   */
  public static AnalyticPayload parseUrl(String text) throws JSONException {
    JSONObject json = new JSONObject(text);
    // getString throws when "url" is missing or the text is not JSON. Unlike parse(), no parsing
    // error is recorded here; the caller must handle the exception.
    String url = json.getString("url");

    return new AnalyticPayload(url);
  }
}
