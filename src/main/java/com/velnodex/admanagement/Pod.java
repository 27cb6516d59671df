/*
 * Turns a JSON object into an ad unit with an id and up to three PodItems: linear, nonlinear and
 * display. Each PodItem is built by PodItem.createPodItem from the sub-object with the matching
 * key. createPod keeps only pods that pass isValid. getPodItem picks the item for a break type,
 * and createLinearAdverts passes its arguments on to the linear item.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.YoLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Pod is an ad unit which has three sub-elements (linear, nonlinear and display) for describing media objects that should be presented in different situations.
 */
public class Pod implements XmlValidation {

    /*
     * Global data
     */
    private String mVelnodexId;
    private PodItem mLinear;
    private PodItem mNonlinear;
    private PodItem mDisplay;

    /**
     * Returns null instead of an invalid pod, so callers must check the result before using it.
     */
    public static Pod createPod(JSONObject json, AnalyticBroker broker) {
        Pod pod = new Pod(json, broker);
        if (pod.isValid()) {
            return pod;
        }
        return null;
    }

    /**
     * Constructor.
     *
     * @param json JSONObject containing the Pod information.
     */
    public Pod(JSONObject json, AnalyticBroker broker) {
        // A null json leaves every field null, so isValid fails and createPod returns null.
        if (json != null) {
            // optString yields an empty string when the key is absent, and isValid then rejects
            // the pod.
            this.mVelnodexId = json.optString("velnodexId");
            JSONObject linearJson = json.optJSONObject("linear");
            JSONObject nonlinearJson = json.optJSONObject("nonlinear");
            JSONObject displayJson = json.optJSONObject("display");

            // A missing sub-object leaves its slot null without logging. A present sub-object that
            // cannot be turned into a PodItem is logged and also leaves the slot null.
            if (linearJson != null) {
                this.mLinear = PodItem.createPodItem(linearJson, broker);
                if (this.mLinear == null) {
                    YoLog.w(Constant.getLogTag(), "Unable to create linear PodItem from data");
                }
            }

            if (nonlinearJson != null) {
                this.mNonlinear = PodItem.createPodItem(nonlinearJson, broker);
                if (this.mNonlinear == null) {
                    YoLog.w(Constant.getLogTag(), "Unable to create nonlinear PodItem from data");
                }
            }

            if (displayJson != null) {
                this.mDisplay = PodItem.createPodItem(displayJson, broker);
                if (this.mDisplay == null) {
                    YoLog.w(Constant.getLogTag(), "Unable to create display PodItem from data");
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        if (TextUtils.isEmpty(mVelnodexId)) {
            return false;
        } else if (mLinear == null && mNonlinear == null && mDisplay == null) {
            return false;
        }
        return true;
    }

    List<Advert> createLinearAdverts(List<String> filters, long marker, Map<String, String> customParameters) {
        // The call goes straight to the linear item, so it is meant for pods whose linear slot was
        // filled.
        return this.mLinear.createLinearAdverts(filters, marker, customParameters);
    }

    /**
     * Returns null when the chosen slot is empty, or when the break type matches none of the three
     * cases.
     */
    PodItem getPodItem(AdBreak.BreakType breakType) {
        switch (breakType) {
            case LINEAR:
                return this.mLinear;
            case NONLINEAR:
                return this.mNonlinear;
            case DISPLAY:
                return this.mDisplay;
        }
        return null;
    }

    String getVelnodexId() {
        return mVelnodexId;
    }

    @Override
    public String toString() {
        StringBuilder podTS = new StringBuilder();
        // Each slot holds at most one item, so each count is 0 or 1. For example, a pod with
        // linear and display items prints "1 linear, 0 nonlinear, 1 display".
        int linears = mLinear == null ? 0 : 1;
        int nonlinears =  mNonlinear == null ? 0 : 1;
        int displays = mDisplay == null ? 0 : 1;
        podTS.append(String.format("%n--- Pod ---%n velnodexId:%s PodItems: %d linear, %d nonlinear, %d display%n", mVelnodexId, linears, nonlinears, displays));
        podTS.append((mLinear == null ? "" : mLinear.toString()));
        podTS.append((mNonlinear == null ? "" : mNonlinear.toString()));
        podTS.append((mDisplay == null ? "" : mDisplay.toString()));
        return podTS.toString();
    }
}
