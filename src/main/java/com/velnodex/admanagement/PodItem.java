/*
 * Holds one ad pod parsed from JSON: its break id, break type, extensions, ad-break tracking
 * events and a changeable list of raw advert objects. Linear adverts are built by removing named
 * entries from that list and placing them end to end in time. Non-linear adverts are built from
 * the entries still in the list when that method runs, and all of them share one start time. The
 * broker passed in is handed on to every tracking report and advert created here.
 */
package com.velnodex.admanagement;

import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PodItem implements XmlValidation {

    private final AnalyticBroker mBroker;

    private XmlNode mExtensions;
    /**
     * Shrinks as popAdvert removes matched entries, so getAds and createNonLinearAdverts see only
     * entries that have not been popped.
     */
    private List<JSONObject> mAds;
    private String mBreakId;
    private AdBreak.BreakType mBreakType;
    private Map<String, TrackingReport> mTrackingEvents = new HashMap<>();

    public PodItem(JSONObject jPod, AnalyticBroker broker) {

        mBroker = broker;

        // With null JSON, every field except the broker and the empty tracking map stays null.
        if (jPod != null) {

            mBreakId = jPod.optString("breakId");
            mBreakType =
                    AdBreak.getBreakTypeFromString(jPod.optString("breakType"));
            mExtensions = XmlNode.createXmlNode(jPod.optString("extensions"));

            JSONArray jTracking = jPod.optJSONArray("trackingEvents");
            mTrackingEvents = TrackingReport.createTrackingMap(jTracking,
                    TrackingReport.TrackingType.ADBREAK, broker);

            JSONArray jAds = jPod.optJSONArray("ads");
            mAds = JSONUtil.toJSONObjectList(jAds);
        }
    }

    /**
     * Create a PodItem object from the supplied JSON and check that it is valid.
     *
     * @param jPod pod JSON data
     * @param broker an instance of {@link AnalyticBroker} used to fire internal analytics
     * @return Pod Item object or null if not valid
     */
    public static PodItem createPodItem(JSONObject jPod,
            AnalyticBroker broker
    ) {

        if (jPod == null) {
            return null;
        }

        PodItem podItem = new PodItem(jPod, broker);

        // isValid returns true unconditionally, so null comes back only for null input.
        return (podItem.isValid()) ? podItem : null;
    }

    List<Advert> createLinearAdverts(List<String> linearAds,
            long adStartMs, Map<String, String> macros) {

        List<Advert> advertList = new ArrayList<>();

        if (linearAds != null) {
            for (int i = 0; i < linearAds.size(); i++) {
                // popAdvert removes the entry, so a second lookup of the same id finds nothing; a
                // null result is still passed to createAdvert.
                JSONObject jAd = popAdvert(linearAds.get(i));
                if (jAd != null) {
                    try {
                        // Tags the advert JSON with this pod's break id; putOpt skips the write
                        // when the value is null.
                        jAd.putOpt("breakId", mBreakId);
                    } catch (JSONException e) {
                        YoLog.d(256, Constant.getLogTag(),
                                "Unable to find breakId for advert");
                    }
                }

                Advert advert = Advert.createAdvert(jAd, adStartMs,
                        AdBreak.BreakType.LINEAR, mBroker);
                if (advert != null) {
                    advert.addMacroSubstitutions(macros);
                    advertList.add(advert);
                    // Each advert starts where the previous one ended: a start of 1000 with
                    // durations 5000 and 15000 gives starts 1000 and 6000, leaving adStartMs at
                    // 21000.
                    adStartMs = adStartMs + advert.getDuration();
                    YoLog.d(256, Constant.getLogTag(), "Advert " +
                            advert.getIdentifier() + " at " + advert.getStart()
                            + " duration:" + advert.getDuration());
                }
            }
        }

        return advertList;
    }

    List<Advert> createNonLinearAdverts(long adStartMs) {

        List<Advert> advertList = new ArrayList<>();
        for (JSONObject jAd : mAds) {
            // Every non-linear advert gets the same start and this pod's own break type, whereas
            // the linear path always passes LINEAR.
            Advert nonlinearAd = Advert.createAdvert(jAd, adStartMs, mBreakType, mBroker);
            if (nonlinearAd != null) {
                advertList.add(nonlinearAd);
            }
        }

        return advertList;
    }

    JSONObject getAd(String identifier) {

        for (JSONObject jAd : mAds) {
            // Matches on "velnodexId"; the first match wins and the entry stays in the list,
            // unlike popAdvert.
            if (identifier.equals(jAd.optString("velnodexId"))) {
                return jAd;
            }
        }
        return null;
    }

    JSONObject popAdvert(String identifier) {
        JSONObject jAd = null;
        int index = -1;
        for (int i = 0; i < mAds.size(); ++i) {
            if (identifier.equals(mAds.get(i).optString("velnodexId"))) {
                jAd = mAds.get(i);
                index = i;
                break;
            }
        }

        // index stays -1 when no entry matches, so the list is left untouched and null is
        // returned.
        if (index != -1) {
            mAds.remove(index);
            return jAd;
        }

        return null;
    }

    @Override
    public String toString() {

        return "" + String.format("%n--- PodItem ---%n type:%s breakId:%s, tracking "
                        + "reports:%d, adverts:%d%n",
                mBreakType.toString(), mBreakId, mTrackingEvents.size(), mAds.size());
    }

    @Override
    public boolean isValid() {
        return true;
    }

    String getBreakId() {
        return mBreakId;
    }

    AdBreak.BreakType getBreakType() {
        return mBreakType;
    }

    List<JSONObject> getAds() {
        return mAds;
    }

    Map<String, TrackingReport> getTrackingEvents() {
        return mTrackingEvents;
    }

    XmlNode getExtensions() {
        return mExtensions;
    }
}
