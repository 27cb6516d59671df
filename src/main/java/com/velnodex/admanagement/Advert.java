package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents a Single Advert.
 * <p>
 * The Advert class has the attributes of the Advert:
 * VAST properties, the Linear and NonLinear Creatives and the Trackings.
 */
public final class Advert implements XmlValidation, AdvertEventHandler {

    /**
     * Categories of Advert
     */
    public enum Category {
        LINEAR,
        NONLINEAR,
        CREATIVE_FILLER,
        SLATE_FILLER
    }
    
    /*
     * Constants
     */
    
    // Mapping of ViewableEvent to the keys of the viewable impression tracking.
    private static final Map<ViewableEvent, String> mViewableEventMap;
    static {
        // EnumMap keeps the entries in enum order, and the wrapper stops the map changing after
        // class load. The string values must match the keys produced by parseViewableImpression.
        final Map<ViewableEvent, String> map = new EnumMap<>(ViewableEvent.class);

        map.put(ViewableEvent.VIEWABLE, "Viewable");
        map.put(ViewableEvent.NOT_VIEWABLE, "NotViewable");
        map.put(ViewableEvent.VIEW_UNDETERMINED, "ViewUndetermined");
        mViewableEventMap = Collections.unmodifiableMap(map);
    }
    
    /*
     * Instance Attributes
     */

    // Key-sorted map of progress offsets and the associated tracking url.
    private final Map<Integer,String> mTrackingSchedule = new TreeMap<>();

    // Map containing the macro substitutions for tracking urls.
    private final HashMap<String, String> mMacroSubstitutions = new HashMap<>();
    // List of single VAST properties on this Advert
    private List<VASTProperty> mProperties;
    // Linear creative
    private final LinearCreative mLinearCreative;
    // List of NonLinearCreatives
    private List<NonLinearCreative> mNonLinearCreatives;
    // List of CompanionCreatives
    private List<CompanionCreative> mCompanionCreatives;
    // Companion required attribute
    private String mCompanionAdsRequired;
    // Position in total VAST document
    private final int mSequence;
    // Start of Advert
    private long mStartMillis;
    // Parent wrapper Advert if this Advert was wrapped
    private AdvertWrapper mWrapper;
    // ID of the advert as used in the VAST document
    private final String mIdentifier;
    // Velnodex Id for advert which is used for timed metadata tracking
    private final String mMediaIdentifier;
    // Tracking supplied as <Impression></Impression>
    private TrackingReport mImpressions;
    // Tracking supplied as <Error></Error>
    private final TrackingReport mErrors;
    // Viewable impression tracking
    private Map<String, TrackingReport> mViewableImpressions;
    // List of AdVerifications
    private List<AdVerification> mAdVerifications;
    // Extensions transformed into Xml tree.
    private XmlNode mExtensions;
    // Ancillary data from the Content Preparation Server
    JSONObject mAncillary;
    // AdType as defined by MRAID
    private final String mAdType;
    // State
    private boolean mActive;
    // Flag for tracking whether an early return action has been actioned on this advert.
    private boolean mEarlyReturn;
    // Linear, NonLinear or Filler
    private final Category mCategory;
    // Number of slate segments
    private final int mSegments;
    
    // The type of the break this Advert occurs in.
    private final AdBreak.BreakType mBreakType;
    // link to the Analytic Broker
    private AnalyticBroker mBroker;

    /**
     * This is a mutable container filled in during parsing and handed to the constructor. The
     * Advert keeps references to its lists and maps rather than copying them.
     */
    static class AdvertData {

        List<VASTProperty> mProperties = new ArrayList<>();
        int mSequence;
        String mId;
        String xmlAdId;
        String mVelnodexId;
        String mAdType;
        String mAdSystemVersion;
        String mAdvertiserId;
        String mCategoryAuthority;
        String mPricingModel;
        String mPricingCurrency;
        String mSurveyType;
        TrackingReport mImpressions;
        TrackingReport mErrors;
        Map<String, TrackingReport> mViewableImpressions = new HashMap<>();
        List<AdVerification> mAdVerifications = new ArrayList<>();
        String mVerificationVendor;
        Map<String, TrackingReport> mVerificationEvents = new HashMap<>();
        String mVerificationApiFramework;
        String mVerificationParameters;
        String mVerificationBrowserOptional;
        List<VASTProperty> mVerificationResources = new ArrayList<>();
        String mVerificationResourceType;
        LinearCreative mLinearCreative;
        List<NonLinearCreative> mNonLinearCreatives = new ArrayList<>();
        List<CompanionCreative> mCompanionCreatives = new ArrayList<>();
        XmlNode mExtensions;
        List<XmlNode> mExtensionStack = new ArrayList<>();
        String mCompanionAdsRequired;
        Category mCategory;
        int mSegments;
        Creative.CreativeType mCurrentCreativeType;
        AdvertWrapper mTopLevelWrapper;
        AdBreak.BreakType mBreakType;
        JSONObject mAncillary;
        AnalyticBroker mBroker;

        /**
         * Resets the per-advert parsing state. mId is cleared, but mVelnodexId, xmlAdId,
         * mCategory, mSegments, mBreakType, mAncillary, mBroker, mCompanionAdsRequired and several
         * verification fields keep their values.
         */
        void clear() {
            mCurrentCreativeType = Creative.CreativeType.NONE;
            mLinearCreative = null;
            mNonLinearCreatives = new ArrayList<>();
            mCompanionCreatives = new ArrayList<>();
            mExtensions = null;
            mExtensionStack = new ArrayList<>();
            mProperties = new ArrayList<>();
            mSequence = 0;
            mAdType = null;
            mAdSystemVersion = null;
            mAdvertiserId = null;
            mCategoryAuthority = null;
            mPricingModel = null;
            mPricingCurrency = null;
            mSurveyType = null;
            mImpressions = null;
            mErrors = null;
            mViewableImpressions = new HashMap<>();
            mAdVerifications = new ArrayList<>();
            mVerificationVendor = null;
            mVerificationEvents = new HashMap<>();
            mVerificationResources = new ArrayList<>();
            mVerificationParameters = null;
            mId = null;
            mTopLevelWrapper = null;
        }

        /**
         * Returns an empty string when no id was set.
         */
        String getMediaIdentifier() {
            return (mVelnodexId == null ? "" : mVelnodexId);
        }
    }


    /**
     * Creates an Advert from the given data container.
     * @param data container of the advert data
     */
    Advert(final AdvertData data) {

        // Null ids become empty strings, so the TextUtils.isEmpty checks in isValid and
        // createParsingErrors see a single form.
        mIdentifier = (data.mId == null ? "" : data.mId);
        mMediaIdentifier = (data.mVelnodexId == null ? "" : data.mVelnodexId);
        mProperties = (data.mProperties == null ? Collections.emptyList() : data.mProperties);
        mLinearCreative = data.mLinearCreative;
        mNonLinearCreatives = data.mNonLinearCreatives;
        mCompanionCreatives = data.mCompanionCreatives;
        mCompanionAdsRequired = data.mCompanionAdsRequired;
        mImpressions = data.mImpressions;
        mErrors = data.mErrors;
        // Null collections become empty ones, so the lazy getters can call isEmpty without a null
        // check.
        mViewableImpressions = (data.mViewableImpressions == null ? Collections.emptyMap() : data.mViewableImpressions);
        mAdVerifications = (data.mAdVerifications == null ? Collections.emptyList() : data.mAdVerifications);
        mSequence = data.mSequence;
        mAdType = data.mAdType;
        mCategory = data.mCategory;
        // only a valid top-level wrapper is kept
        if ((data.mTopLevelWrapper != null) && (data.mTopLevelWrapper.isValid())) {
            mWrapper = data.mTopLevelWrapper;
        } else {
            mWrapper = null;
        }
        mExtensions = data.mExtensions;
        mBroker = data.mBroker;
        // A new advert starts inactive; the factories and postParse activate it.
        mActive = false;
        mBreakType = data.mBreakType;
        mEarlyReturn = false;
        mAncillary = data.mAncillary;
        mSegments = data.mSegments;
    }

    /**
     * Preferred form of constructor for use from AdBreak
     *
     * @param advert retrieved advert information
     * @param start start timing of advert in milliseconds
     * @param breakType the type of break this Advert occurs in
     * @param broker the AnalyticBroker for which this advert is created.
     * @return the Advert created based on input information
     */
    static Advert createAdvert( final JSONObject advert,
                                final long start,
                                final AdBreak.BreakType breakType,
                                final AnalyticBroker broker) {

        if (advert == null) {
            return null;
        } else {
            // Create data container
            final AdvertData data = prepareAdvertData(advert, breakType, broker);
            data.mBroker = broker;

            // A linear creative within a nonlinear break is a conflict, so the advert is discarded.
            if((breakType == AdBreak.BreakType.NONLINEAR) && (data.mLinearCreative != null)){
                // A linear creative in a non-linear break is recorded as a parsing error with no
                // break id, and no Advert is built. This path reads the broker's error list, so
                // the broker must not be null here.
                ParsingErrors.Error error =
                    new ParsingErrors.Error(null, "Inappropriate Linear Creative");
                broker.getParsingErrorsList().add(error);
                return null;
            }

            final Advert adv = new Advert(data);
            adv.setStart(start);
            // The advert is marked active before validation; an invalid one is discarded anyway.
            adv.setActive();

            // Schedule offsets are relative to the start of the creative, not to mStartMillis.
            if (adv.mLinearCreative != null) {
                adv.createTrackingSchedule();
            }

            if (adv.isValid()) {
                return adv;
            } else {
                YoLog.w(Constant.getLogTag(), "Invalid advert, discarding ("+ data.mId +")");
                // The id and breakId are read from the raw JSON, so the errors carry whatever the
                // advert supplied.
                final Map<String,String> errorParams = new HashMap<>();
                errorParams.put("id",advert.optString("id"));
                errorParams.put("breakId",advert.optString("breakId"));
                adv.createParsingErrors(errorParams);
                return null;
            }
        }
    }

    /**
     * Creates a Slate or Creative filler.
     *
     * @param filler the information used to construct the filler
     * @param broker the AnalyticBroker used to broadcast filler events
     * @return the Advert representing the filler
     */
    static Advert createFillerAdvert( final JSONObject filler,
                                      final AnalyticBroker broker) {
        if (filler == null) {
            return null;
        } else {
            // Create data container
            final AdvertData data = new AdvertData();
            data.mBroker = broker;
            // Both the VAST id and the media id come from "velnodexId"; a filler has no separate
            // VAST id.
            data.mId = filler.optString("velnodexId");
            data.mVelnodexId = filler.optString("velnodexId");
            data.mSequence = filler.optInt("sequence");
            data.mSegments = filler.optInt("segments");
            // The filler carries an empty linear creative that holds only a duration. isValid
            // therefore always finds a linear creative for it.
            final LinearCreative linear = new LinearCreative(new Creative.CreativeData(), broker);
            final long dur = ConversionUtils.timeStringtoMillis(filler.optString("duration"));
            linear.setDuration(dur);
            data.mLinearCreative = linear;
            // Any positive segment count makes a slate filler. Zero or an absent count gives a
            // creative filler.
            data.mCategory = data.mSegments > 0 ? Category.SLATE_FILLER : Category.CREATIVE_FILLER;
            final Advert adv = new Advert(data);
            adv.setActive();
            
            if (adv.isValid()) {
                // The start offset is applied only to a filler that passed validation. An absent
                // "offset" gives 0.
                adv.setStart(filler.optInt("offset"));
                return adv;
            } else {
                return null;
            }
        }
    }

    private static AdvertData prepareAdvertData( final JSONObject advert,
                                                 final AdBreak.BreakType breakType,
                                                 final AnalyticBroker broker) {
        final AdvertData data = new AdvertData();

        data.mBroker = broker;
        data.mBreakType = breakType;
        data.mId = advert.optString("id");
        data.mVelnodexId = advert.optString("velnodexId");
        data.mSequence = advert.optInt("sequence",0);
        data.mAdType = advert.optString("adType");

        final JSONArray impressionsJson = advert.optJSONArray("impressions");
        // A missing or empty array leaves the report null rather than building an empty one.
        if (impressionsJson != null && impressionsJson.length() > 0) {
            final List<String> impressions = JSONUtil.toListOfString(impressionsJson);
            data.mImpressions = new TrackingReport("Impression", impressions);
        }

        final JSONArray errorsJson = advert.optJSONArray("errors");
        if (errorsJson != null && errorsJson.length() > 0) {
            final List<String> errs = JSONUtil.toListOfString(errorsJson);
            data.mErrors = new TrackingReport("Error", errs);
        }

        final LinearCreative lc = LinearCreative.createLinearCreative(advert.optJSONObject("linear"), broker);
        data.mLinearCreative = lc;

        // The break type fixes the category. Only LINEAR breaks give LINEAR; every other break
        // type gives NONLINEAR.
        data.mCategory = breakType == AdBreak.BreakType.LINEAR ? Category.LINEAR : Category.NONLINEAR;

        final JSONObject ancillary = advert.optJSONObject(ADVERT_ANCILLARY);
        data.mAncillary = ancillary;
        // An ancillary adTitle of exactly "filler" overrides the category taken from the break
        // type.
        if ( isFiller(data.mAncillary) )  {
            data.mCategory = Category.SLATE_FILLER;
        }

        return data;
    }

    private static boolean isFiller(final JSONObject ancillaryData){
        // Null ancillary data means the advert is not a filler.
        return ( ( ancillaryData != null ) &&
                 ( "filler".equals(ancillaryData.optString("adTitle")) ) );
    }

    /**
     * Returns duration (in milliseconds) if Advert is of category LINEAR, otherwise zero.
     *
     * @return long
     */
    public long getDuration() {
        // A non-linear advert reports zero even if a linear creative is present. Fillers report
        // their creative's duration.
        if (this.mCategory == Category.NONLINEAR) {
            return 0;
        }
        if (this.mLinearCreative != null) {
            return mLinearCreative.getDuration();
        }
        return 0;
    }

    /**
     * Returns a List of NonLinearCreative objects, in this Advert, that support the given
     * resource type.
     *
     * @param type resource type to match
     * @return List of NonLinearCreative objects
     */
    public List<NonLinearCreative> getNonLinearCreatives(Resource.ResourceType type) {
        final List<NonLinearCreative> results = new ArrayList<>();

        for (final NonLinearCreative creative : getNonLinearCreatives()) {
            if (creative.getResource(type) != null) {
                results.add(creative);
            }
        }
        return results;
    }

    /**
     * Returns a List of CompanionCreative objects for this Advert.
     *
     * @param type preferred resource type to select
     * @return a List of CompanionCreative objects
     */
    public List<CompanionCreative> getCompanionCreative(Resource.ResourceType type) {
        final List<CompanionCreative> results = new ArrayList<>();

        for (final CompanionCreative creative : getCompanionCreatives()) {
            // UNKNOWN also matches creatives that have no resources at all.
            if (creative.getResource(type) != null
                    || (type == Resource.ResourceType.UNKNOWN && creative.getResources().isEmpty()) ) {
                results.add(creative);
            }
        }
        return results;
    }

    /**
     * Returns the attribute identifying which companions are required.
     *
     * @return string containing companion required
     */
    public String getCompanionRequired() {
        // The required attribute is filled in only while companions are parsed, so parsing happens
        // here if it has not happened yet.
        if (mCompanionCreatives == null || mCompanionCreatives.isEmpty()) {
            this.parseCompanions();
        }
        return mCompanionAdsRequired;
    }

    /**
     * Returns the skip offset of the linear creative.
     *
     * @return skip offset
     */
    public long getSkipOffset() {
        return getLinearCreative().getSkipOffset();
    }

    /**
     * Returns the first InteractiveCreative object found for this Advert.
     *
     * @return InteractiveCreative object
     */
    @Deprecated
    public InteractiveCreative getInteractiveCreative() {
        final List<InteractiveCreative> creatives = getInteractiveCreatives();
        // Returns null when the list is empty.
        return creatives.isEmpty() ? null : creatives.get(0);
    }

    /**
     * Returns a List of InteractiveCreative objects for this Advert.
     *
     * @return List of InteractiveCreative objects
     */
    public List<InteractiveCreative> getInteractiveCreatives() {
        if (this.getLinearCreative() == null) {
            return Collections.emptyList();
        }
        if (this.getLinearCreative().getInteractiveCreatives() != null) {
            this.getLinearCreative().initialiseInteractiveCreatives(getNonLinearCreatives());
        }
        return this.getLinearCreative().getInteractiveCreatives();
    }

    /**
     * Returns a List of IndustryIcon objects for this Advert.
     *
     * @return List of IndustryIcon objects
     */
    public List<IndustryIcon> getIndustryIcons() {
        return getLinearCreative().getIndustryIcons();
    }

    /**
     * Add a URL macro substitution to the advert. Each occurrence of <code>key</code> within
     * tracking URLs will be replaced with <code>value</code>. This feature allows a client
     * application to provide dynamic content for inclusion in tracking URLs based upon predefined
     * macros.
     *
     * @param key macro to substitute
     * @param value replacement value
     */
    public void addMacroSubstitution(final String key, final String value) {
        mMacroSubstitutions.put(key, value);
    }

    /**
     * Removes an existing macro substitution from the advert. If the specified <code>key</code>
     * doesn't exist this method returns silently.
     *
     * @param key item to remove
     */
    public void removeMacroSubstitution(final String key) {
        mMacroSubstitutions.remove(key);
    }

    /**
     * Returns a Map of URL macro substitutions for the given advert. The Map is unmodifiable and may be empty.
     *
     * @return Returns unmodifiable Map, possibly empty
     */
    public Map<String, String> getMacroSubstitutions() {
        return Collections.unmodifiableMap(mMacroSubstitutions);
    }

    /**
     * Returns the URI for the Media Asset to play or an empty string if none available.
     *
     * @return String
     */
    public String getAssetUrl() {
        // Returns an empty string, never null, when there is no creative or no URI.
        return (mLinearCreative != null)
                && (mLinearCreative.getAssetUri() != null) ? mLinearCreative.getAssetUri() : "";
    }

    /**
     * Returns the Wrapper pointing to this Advert or null if there is none.
     *
     * @return AdvertWrapper
     */
    public AdvertWrapper getLineage() {
        // A wrapper passed at construction is kept only if it was valid. Otherwise the lineage is
        // parsed once, on first request, from the "wrappers" ancillary entry.
        if ((mWrapper == null) && (mAncillary != null)) {
            mWrapper = this.parseWrapper();
        }
        return mWrapper;
    }

    /**
     * Returns extensions transformed into an Xml Tree.
     *
     * @return Xml node tree
     */
    public XmlNode getExtensions() {
        if ((mExtensions == null) && (mAncillary != null)) {
            this.mExtensions = parseExtensions();
        }
        return mExtensions;
    }

    /**
     * Returns the position of the advert in the VAST document.
     *
     * @return int
     */
    public int getSequence() {
        return this.mSequence;
    }

    /**
     * Get the ad type.
     *
     * @return String
     */
    public String getAdType() {
        return mAdType;
    }

    /**
     * Returns the LinearCreative or null if there is none.
     *
     * @return LinearCreative or null
     */
    public LinearCreative getLinearCreative() {
        return mLinearCreative;
    }

    /**
     * Returns VAST ID.
     *
     * @return ID string
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns a List of AdVerification objects for this Advert.
     *
     * @return List of AdVerification objects
     */
    public List<AdVerification> getAdVerifications() {
        // An empty result lets later calls parse again. Those calls find the "adVerifications" key
        // already removed and return an empty list.
        if (mAdVerifications.isEmpty() && (mAncillary != null)) {
            mAdVerifications = parseAdVerifications();
        }
        return Collections.unmodifiableList(mAdVerifications);
    }

    /**
     * Returns the Media Identifier for the Advert.
     *
     * @return String
     */
    public String getMediaIdentifier() {
        return mMediaIdentifier;
    }

    /**
     * Returns the start position of the advert within the logical stream.
     *
     * @return long
     */
    public long getStart() {
        return mStartMillis;
    }

    /**
     * Returns an unmodifiable List of all VAST properties.
     *
     * @return List of VASTProperty objects
     */
    public List<VASTProperty> getProperties() {
        // Parsed properties are appended to the existing list. Parsing removes their keys from the
        // ancillary data, so a later call finds nothing new and adds no duplicates. Once
        // mAncillary is null, the cached list is returned as it is.
        if (mAncillary != null) {
            final List<VASTProperty> properties = new ArrayList<>(mProperties);
            properties.addAll(parseAllVASTProperties());
            mProperties = properties;
        }
        return Collections.unmodifiableList(mProperties);
    }

    /**
     * Returns the VAST property with name <code>id</code>.
     *
     * @param id VAST property identifier
     * @return VASTProperty with matching id, null if no matching VASTProperty exists
     */
    public VASTProperty getProperty(final String id) {
        // Properties already parsed are served from this list. Otherwise the element is parsed
        // from the ancillary data and cached, so a second request for the same name finds it here.
        for (final VASTProperty property : mProperties) {
            if (property.getName().equals(id)) {
                return property;
            }
        }

        final VASTProperty property = parseVASTProperty(id);
        if (property != null) {
            mProperties.add(property);
            return property;
        }
        return null;
    }

    /**
     * Gets the period of time remaining before an Advert finishes being played.
     *
     * @param timeCode playhead position in milliseconds
     * @return long
     */
    public long getRemainingTime(final long timeCode) {
        // This is the end of the advert minus the playhead, clamped to the range 0 to duration.
        // With start 10000 and duration 30000, a playhead of 25000 gives 15000. A playhead of
        // 5000, before the advert, gives 30000, and a playhead of 50000 gives 0.
        final long val = (mStartMillis + getDuration()) - timeCode;
        return Math.max(0, Math.min(val, getDuration()));
    }

    /**
     * Returns true if this advert is active and can be tracked.
     *
     * @return boolean
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * True if the Advert is a filler of some kind, otherwise false.
     * 
     * @return boolean
     */
    public boolean isFiller() {
        return ((this.mCategory == Category.CREATIVE_FILLER) || (this.mCategory == Category.SLATE_FILLER));
    }

    /**
     * Determine if the Advert is Non-Linear or not.
     *
     * @return boolean
     */
    @Deprecated
    public boolean isNonLinear() {
        return this.mCategory == Category.NONLINEAR;
    }

    /**
     * Return the advert category: Linear, Non-Linear or Filler.
     *
     * @return Advert.Category
     */
    public Category getCategory() {
        return this.mCategory;
    }

    /*
     * Support methods
     */

    /*
     * Returns a descriptive ad string.
     */
    @Override
    public String toString() {
        if (this.isFiller()) {
            // Fillers print only their kind and duration.
            return new StringBuilder()
                    .append("\n--- Advert ---\n - ")
                    .append((this.mCategory == Category.CREATIVE_FILLER ? "Creative" : "Slate"))
                    .append(" filler duration:").append(getDuration())
                    .append("\n")
                    .toString();
        }
        StringBuilder impressions = new StringBuilder().append("\n* Impression(s):");
        if (mImpressions != null) {
            for (final String impression : mImpressions.getTrackingUrls()) {
                impressions.append(CustomStringBuilder.toIndentedString("\n - " + impression));
            }
        } else {
            impressions.append("NONE");
        }

        // getViewableImpressions parses and removes the "viewableImpression" ancillary entry, so
        // printing an advert has that side effect.
        final StringBuilder viewableImpressions = new StringBuilder().append("\n* Viewable Impression(s):")
                .append(buildMapString(getViewableImpressions()));
        final StringBuilder verifications = new StringBuilder().append("\n* Ad Verification(s):")
                .append(CustomStringBuilder.toIndentedString(mAdVerifications));
        final StringBuilder errors = new StringBuilder().append("\n* Error(s):");
        if (mErrors != null) {
            for (final String error : this.mErrors.getTrackingUrls()) {
                errors.append(CustomStringBuilder.toIndentedString("\n - " + error));
            }
        } else {
            errors.append("NONE");
        }
        final StringBuilder builder = new StringBuilder()
                .append("\n--- Advert ---\n ID:")
                .append(mMediaIdentifier)
                .append("(")
                .append(mIdentifier)
                .append(") duration:")
                .append(getDuration())
                .append(" sequence:")
                .append(mSequence)
                .append(" adtype:")
                .append(mAdType)
                .append(" isActive:")
                .append(this.isActive());

        for (final VASTProperty property : mProperties) {
            builder.append("\n")
                    .append(CustomStringBuilder.toIndentedString(property));
        }

        if (this.mExtensions != null) {
            builder.append("\n * Extensions:\n")
                    .append(CustomStringBuilder.toIndentedString(getExtensions()));
        }

        if (this.mWrapper != null) {
            builder.append("\n * Lineage -\n")
                    .append(CustomStringBuilder.toIndentedString(this.mWrapper));
        }

        builder.append(CustomStringBuilder.toIndentedString(impressions))
                .append(CustomStringBuilder.toIndentedString(viewableImpressions))
                .append(CustomStringBuilder.toIndentedString(verifications))
                .append(CustomStringBuilder.toIndentedString(errors));

        // The linear creative is left out for non-linear adverts.
        if (this.mCategory != Category.NONLINEAR) {
            builder.append(CustomStringBuilder.toIndentedString(mLinearCreative));
        }
        builder.append(CustomStringBuilder.toIndentedString(mNonLinearCreatives))
                .append(CustomStringBuilder.toIndentedString(mCompanionCreatives));

        if (this.mAncillary != null) {
            builder.append("\n * Ancillary data:\n")
                    .append(CustomStringBuilder.toIndentedString(this.mAncillary));
        }

        return builder.toString();
    }

    private static String buildMapString(final Map<String, TrackingReport> aMap) {
        final StringBuilder builder = new  StringBuilder();
        // An empty map prints "NONE".
        if (!aMap.isEmpty()) {
            for (final Map.Entry<String,TrackingReport> pair : aMap.entrySet()) {
                builder.append(CustomStringBuilder.toIndentedString("\n " + pair.toString()));
            }
        } else {
            builder.append("NONE");
        }
        return builder.toString();
    }

    /**
     * Truncates the linear duration of the advert to the given playhead position and removes
     * tracking points beyond it. This method also marks this advert as truncated.
     *
     * @param elapsedTime playhead offset
     */
    void adjustForEarlyReturn(final long elapsedTime) {
        // Truncate the linear duration to match playhead position
        final long truncatedDuration = elapsedTime - this.getStart();

        // set the duration of the ad material, based on truncation point
        mLinearCreative.setDuration(truncatedDuration);

        // Remove any trackpoints after this time
        Iterator<Map.Entry<Integer, String>> iter = mTrackingSchedule.entrySet().iterator();
        while (iter.hasNext()) {
            final Map.Entry<Integer, String> entry = iter.next();
            // Offsets equal to the truncated duration are kept; only those strictly beyond it are
            // dropped. With start 60000 and playhead 70000 the new duration is 10000, so a point
            // at 10000 survives and one at 15000 is removed.
            if (entry.getKey() > truncatedDuration) {
                iter.remove();
            }
        }
        // isTruncated reports this flag. It is set only here and never cleared.
        mEarlyReturn = true;
    }

    /**
     * Used internally to retrieve the end time of this advert in milliseconds relative to the
     * logical stream.
     *
     * @return long
     */
    long getEnd() {
        // This requires a linear creative. The end moves with an early-return truncation, because
        // it uses the creative's current duration.
        return this.mStartMillis + this.mLinearCreative.getDuration();
    }

    /**
     * Sets start time in milliseconds relative to the logical stream.
     *
     * @param start playhead offset
     */
    void setStart(final long start) {
        this.mStartMillis = start;
    }

    /*
     * Return a copy of the base impressions or null. The impressions are cleared
     * when clearFlag is set.
     */
    TrackingReport getImpressions(final boolean clearFlag) {
        if (mImpressions == null) {
            return null;
        }

        // A new report is built from the stored one, so the caller gets a separate object.
        final TrackingReport report = new TrackingReport(mImpressions);
        // Clearing makes the impressions fire once: every later call returns null.
        if (clearFlag) {
            mImpressions = null;
        }
        return report;
    }

    /*
     * Return true if this Advert contains the selected Creative.
     */
    boolean containsCreative(final Creative creative) {
        if ( creative instanceof LinearCreative) {
            // The linear creative is matched by identity and the lists by contains.
            return mLinearCreative == creative;
        }
        else if ( creative instanceof NonLinearCreative) {
            return mNonLinearCreatives.contains(creative);
        }
        else if (creative instanceof CompanionCreative) {
            return mCompanionCreatives.contains(creative);
        }
        else {
            return false;
        }
    }
    
    /*
     * Return true if this Advert contains the selected Industry Icon.
     */
    boolean containsIcon(final IndustryIcon icon) {
        // This requires a linear creative.
        return mLinearCreative.getIndustryIcons().contains(icon);
    }
    
    /*
     * Return an unmodifiable map of Viewable Impressions, keyed on the event type.
     * Parsing of Viewable Impressions is deferred until the first access and then cached.
     */
    Map<String, TrackingReport> getViewableImpressions() {
        // An empty map triggers a parse on every call. After the first parse the
        // "viewableImpression" key is gone, so later calls return an empty map without further
        // work.
        if (mViewableImpressions.isEmpty()) {
            mViewableImpressions = parseViewableImpression();
        }
        return Collections.unmodifiableMap(mViewableImpressions);
    }

    /**
     * Return the tracking schedule for this advert.
     *
     * @return an unmodifiable Map keyed on offset of the tracking point (in milliseconds) containing
     * the tracking event types that are fired at playback positions during the creative. Entries exist
     * for quartile events and for progress events.
     */
    Map<Integer,String> getTrackingSchedule() {
        return Collections.unmodifiableMap(mTrackingSchedule);
    }

    /*
     * Return the TrackingReport for Linear Creatives of the given type.
     */
    TrackingReport getTrackingReportLinear(final String type) {
        return mLinearCreative.getTrackingReport(type);
    }

    /**
     * Returns the TrackingReport for the NonLinear Creative of the given type, if present.
     *
     * @param type indicating the TrackingReport to return
     * @return TrackingReport or null if no matching type was found
     */
    TrackingReport getTrackingReportNonLinear(final String type) {
        // Only the first non-linear creative's report is returned, and only while at least one
        // non-linear creative is visible.
        if (!allNonLinearsAreInactive() && !mNonLinearCreatives.isEmpty()) {
            return mNonLinearCreatives.get(0).getTrackingReports().get(type);
        }
        return null;
    }

    /**
     * Returns a List of TrackingReports for the given type containing the appropriate TrackingReports
     * for the Linear Creative of this advert and the NonLinear Creative. If a
     * requested TrackingReport is inactive or absent it will not be present in the returned List,
     * leaving a List of zero or more TrackingReports.
     *
     * @param type TrackingReport type enumed in {@link TrackingReport.TrackingType}
     * @return unmodifiable List of zero or more TrackingReports
     */
    List<TrackingReport> getTrackingReports(final String type) {
        final List<TrackingReport> reports = new ArrayList<>();
        // This requires a linear creative. Its report comes first in the list and the non-linear
        // one second.
        final TrackingReport reportLinearCreative = mLinearCreative.getTrackingReport(type);
        if( reportLinearCreative != null ) {
            reports.add(reportLinearCreative);
        }

        final TrackingReport reportNonLinearCreative = getTrackingReportNonLinear(type);
        if( reportNonLinearCreative != null ) {
            reports.add(reportNonLinearCreative);
        }

        return Collections.unmodifiableList(reports);
    }

    /**
     * Called from AdBreak to perform tasks that require the list of Adverts to be complete.
     *
     * @param broker link to the Analytic Broker
     */
    void postParse(final AnalyticBroker broker) {

        // The broker is stored first because the parsing and prefetching below read mBroker.
        mBroker = broker;

        // verification events supply the REASON macro
        for (final AdVerification adVerification : getAdVerifications()) {
            adVerification.addEventListener((event)->{ addMacroSubstitution("REASON", String.valueOf(event.getPayload()));});
        }

        // Non-linear adverts get no tracking schedule.
        if (mCategory != Category.NONLINEAR && mLinearCreative != null) {
            this.createTrackingSchedule();
        }

        //linear creative needs to broadcast events with regards to its interactive creatives
        if(mLinearCreative != null){
            mLinearCreative.initialiseInteractiveCreatives(mNonLinearCreatives);
        }

        //prefetch Resources
        prefetchResources(broker.getSessionProperties());

        //This method should be the last method called in this Advert
        //to allow control at the AdBreak level.
        this.setActive();
        
    }
    
    /*
     * Mutators used by methods in package.
     */

    /*
     * Removes the single event tracking element at the given offset.
     *
     * param aOffset  playhead position about which an event occured
     */
    void removeFromTrackingSchedule(final int aOffset) {
        mTrackingSchedule.remove(aOffset);
    }

    /*
     * Remove the tracking schedule entirely from this advert.
     */
    void removeTrackingSchedule() {
        mTrackingSchedule.clear();
    }

    void setInactive() {
        mActive = false;
    }

    void setActive() {
        mActive = true;
    }

    /*
     * Returns the NonLinear creatives, parsing and prefetching them on first access.
     */
    List<NonLinearCreative> getNonLinearCreatives() {
        // Parsing and prefetching repeat for as long as the list stays empty. This prefetch runs
        // whatever the session's prefetch setting is, unlike prefetchResources. mBroker must
        // already be set.
        if (mNonLinearCreatives == null || mNonLinearCreatives.isEmpty()) {
            mNonLinearCreatives = parseNonLinears();
            prefetchNonLinearCreativeResources(mBroker.getSessionProperties());
        }
        return mNonLinearCreatives;
    }

    /*
     * Returns the Companion creatives, parsing and prefetching them on first access.
     */
    List<CompanionCreative> getCompanionCreatives() {
        // This follows the same lazy pattern as the non-linears. parseCompanions sets the field
        // itself and leaves it unchanged when no companion was built.
        if (mCompanionCreatives == null || mCompanionCreatives.isEmpty()) {
            parseCompanions();
            prefetchCompanionCreativeResources(mBroker.getSessionProperties());
        }
        return mCompanionCreatives;
    }

    int getSegments() {
        return mSegments;
    }

    /*
     * Prefetches Non Linear Creative and Companion Ad resources
     */
    private void prefetchResources(Session.SessionProperties properties) {
        // Nothing is prefetched here unless the session enables prefetching.
        if (properties.getPrefetchResources()) {
            prefetchNonLinearCreativeResources(properties);
            prefetchCompanionCreativeResources(properties);
        }
    }

    /*
     * Prefetch NonLinear Creative resources.
     */
    private void prefetchNonLinearCreativeResources(Session.SessionProperties properties) {
        //prefetch Resources
        for( final NonLinearCreative nonLinear : mNonLinearCreatives){
            // Each fetch is given the session's resource timeout.
            nonLinear.prefetchResources(properties.getResourceTimeout());
        }
    }

    /*
     * Prefetch Companion Creative resources.
     */
    private void prefetchCompanionCreativeResources(Session.SessionProperties properties) {
        for (final CompanionCreative companion : mCompanionCreatives) {
            companion.prefetchResources(properties.getResourceTimeout());
        }
    }

    /**
     * @return true, if this {@link com.velnodex.admanagement.Advert}
     * has been truncated early.
     */
    boolean isTruncated() {
        return this.mEarlyReturn;
    }

    /*
     * @return true if all NonLinear creatives are inactive, otherwise false.
     */
    private boolean allNonLinearsAreInactive() {

         // An empty list counts as all inactive.
         for (final NonLinearCreative nonLinear : this.mNonLinearCreatives ) {
             if (nonLinear.isVisible()) {
                 return false;
             }
         }

         return true;

    }

    /*
     * Set the tracking schedule for the advert. This consists of the quartile events
     * and the progress events of the linear creative.
     */
    void createTrackingSchedule() {
        
        // Entries are added in playback order so that collisions push later events forward, not
        // earlier ones. "loaded" takes offset 0 and "start" moves to 1. A 30000 ms creative yields
        // 0, 1, 7500, 15000, 22500 and 30000 before any progress events are added.
        addTrackingScheduleEntry("loaded", 0);
        addTrackingScheduleEntry("start", 0);
        addTrackingScheduleEntry("firstQuartile", 0.25);
        addTrackingScheduleEntry("midpoint", 0.5);
        addTrackingScheduleEntry("thirdQuartile", 0.75);
        addTrackingScheduleEntry("complete", 1.0);

        // Now need to add tracking points for any progress events as we have their positions
        for (final Map.Entry<String, TrackingReport> pair: mLinearCreative.getTrackingMap().entrySet()) {
            // Progress keys are added after the quartiles. A progress point that falls on a
            // quartile therefore lands one or more milliseconds after it.
            if (pair.getKey().contains("progress")) {
                final double prop = getProportion(pair);
                // A negative proportion marks a key that could not be read, and that key is left
                // out of the schedule.
                if (prop >= 0.0) {
                    this.addTrackingScheduleEntry(pair.getKey(), prop);
                }
            }
        }
    }

    private double getProportion(final Map.Entry<String,TrackingReport> pair) {
        // A progress key must split on "-" into exactly two tokens, such as "progress-25%". Any
        // other count is logged and yields -1.0.
        final String[] tokens = pair.getKey().split("-");
        if (tokens.length != 2) {
            YoLog.w(Constant.getLogTag(), "Badly formed progress event in VAST/VMAP:" + pair.getKey());
            return -1.0;
        } else {
            double prop = -1.0;
            if (tokens[1].contains("%")) {
                // progress event referenced by percentage
                final String value = tokens[1];
                // The trailing "%" is stripped before conversion, so "25%" becomes 25 and then
                // 0.25. An unreadable number leaves prop at -1.0, which triggers the warning
                // below.
                final Double percent = ConversionUtils.toDouble((value.substring(0, value.length()-1)));
                if (percent != null) {
                    prop = percent / 100.0;
                }
                if (prop < 0.0) {
                    YoLog.w(Constant.getLogTag(), "Badly formed percentage string in VAST/VMAP:" + tokens[1]);
                }
            } else {
                // progress event referenced by Time
                prop = (double) ConversionUtils.timeStringtoMillis(tokens[1]) / this.mLinearCreative.getDuration();
            }
            return prop;
        }
    }

    /*
     * Add an entry in the tracking schedule corresponding to the given type at the media fraction location.
     */
    private void addTrackingScheduleEntry(final String type, final double proportion) {
        // The offset is the proportion times the linear duration, truncated to whole milliseconds.
        // With a 30000 ms creative, 0.25 gives 7500 and 0.1 gives 3000.
        int time = (int) (proportion * mLinearCreative.getDuration());
        // add the trackpoint, taking care at the boundaries for short Adverts
        while (mTrackingSchedule.containsKey(time)) {
            time++;
        }
        mTrackingSchedule.put(time, type);
    }

    /*
     * Returns a list of all properties.  Each advert element has a list of properties :-
     * <Advertiser>,<AdSystem>,<Survey>,<Pricing>,<Category>,<Description>,<AdServingId>,
     * <AdTitle>,<Expires>.
     * Some of these nodes have attributes that are also returned in the List of Properties
     */
    List<VASTProperty> parseAllVASTProperties() {
        final List<VASTProperty> properties = new ArrayList<>();

        // note: map key - name of VAST element to be found, map value - unique identifier for the corresponding JSON node
        Map<String,String> nodeNames = Map.of("Advertiser", "advertiser",
                "AdSystem", "adSystem",
                "Survey", "survey",
                "Pricing", "pricing",
                "Category","categories",
                "Description", "description",
                "AdServingId","adServingId",
                "AdTitle", "adTitle",
                "Expires", "expires");

        for( String name : nodeNames.keySet() ) {
            VASTProperty property = parseVASTProperty(name);
            if( property != null ) {
                properties.add(property);
            }
        }
        return properties;
    }

    /*
     * Returns the property, to be found at the given nodeName, as a VASTProperty object.
     */
    VASTProperty parseVASTProperty(final String nodeName) {
        // Without ancillary data the result is null. "Category" is read from the "categories"
        // array, and every other name goes through parseOtherVastProperty.
        VASTProperty property = null;
        if( mAncillary !=null ) {
            if ("Category".equals(nodeName)) {
                final JSONArray array = mAncillary.optJSONArray("categories");
                property = parseCategoryProperty(array);
            } else {
                property = parseOtherVastProperty(nodeName);
            }
        }
        return property;
    }

    /*
     * Returns a VASTProperty of <Category> contained in the advert.
     * The VASTProperty may also contain sub VASTProperties, one for each element
     * and corresponding authority, if there is more than one <Category> node.
     */
    VASTProperty parseCategoryProperty(final JSONArray categories) {
        final VASTProperty property;

        // One entry gives a flat property. Two or more entries, or an empty array, give a parent
        // property with one child per valid entry.
        if (categories == null) {
            property = null;
        } else if (categories.length() == 1) {
            property = createSingleCategory(categories);
        } else {
            property = createNestedCategory(categories);
        }

        // Each parser removes the key it read from the ancillary data and drops the whole object
        // once it is empty. Every section is therefore parsed at most once, and the lazy getters
        // stop parsing once mAncillary is null. The key is removed even when no valid property was
        // built.
        mAncillary.remove("categories");
        if (mAncillary.length() == 0) {
            mAncillary = null;
        }

        return property;
    }

    /*
     * Creates a <Category> VASTProperty in the case there is only one <Category> element.
     */
    VASTProperty createSingleCategory(final JSONArray categories) {
        final JSONObject category = categories.optJSONObject(0);
        VASTProperty property = null;
        // An entry missing its authority or its value gives null.
        if ((category != null) && isValidData("Category", category)) {
            property = new VASTProperty("Category", category.optString("data"));
            property.addAttribute("authority", category.optString("authority"));
        }
        return property;
    }

    /*
     * Creates a <Category> VASTProperty in the case there is more than one <Category> element.
     * Each valid category becomes a sub VASTProperty carrying its authority attribute.
     */
    VASTProperty createNestedCategory(final JSONArray categories) {
        // The parent has no value of its own, and it has no children if no entry is valid.
        final VASTProperty property = new VASTProperty("Category", null);
        for (int i=0; i<categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if ((category != null) && isValidData("Category", category)) {
                final VASTProperty vastProp = new VASTProperty("Category", category.optString("data"));
                vastProp.addAttribute("authority", category.optString("authority"));
                property.addVastProperty(vastProp);
            }
        }
        return property;
    }

    /*
     * Returns a VASTProperty, other than a category, at the element provided.
     */
    VASTProperty parseOtherVastProperty(final String nodeName) {
        VASTProperty property;

        // note: map key - name of VAST element to be found (with attributes), map value - array of attributes names
        Map<String,String[]> attributeMap = Map.of("AdSystem",new String[]{"version"},
                "Survey",new String[] { "type" },
                "Pricing",new String[] { "model", "currency" },
                "Advertiser",new String[] { "id" });

        // note: map key - name of VAST element, map value - unique identifier for the corresponding JSON node
        Map<String,String> nodeNames = Map.of("Advertiser", "advertiser",
                "AdSystem", "adSystem",
                "Survey", "survey",
                "Pricing", "pricing",
                "Category","categories",
                "Description", "description",
                "AdServingId","adServingId",
                "AdTitle", "adTitle",
                "Expires", "expires");

        final JSONObject data = mAncillary.optJSONObject(nodeNames.get(nodeName));
        if (data != null) {
            // An object node becomes a property only for elements that carry attributes and pass
            // isValidData. An object under any other element name gives null.
            if (attributeMap.containsKey(nodeName) && isValidData(nodeName, data)) {
                property = new VASTProperty(nodeName, data.optString("data"));
                for (final String name : attributeMap.get(nodeName)) {
                    property.addAttribute(name, data.optString(name));
                }

            } else {
                property = null;
            }
        } else {
            // A plain value, rather than an object, becomes a property holding just that value
            // with no attributes.
            if (mAncillary.has(nodeNames.get(nodeName))) {
                property = new VASTProperty(nodeName, mAncillary.optString(nodeNames.get(nodeName)));
            } else {
                property = null;
            }
        }
        // The key is removed whether or not a property was built, so an invalid node is not
        // retried on a later call.
        mAncillary.remove(nodeNames.get(nodeName));
        if (mAncillary.length() == 0) {
            mAncillary = null;
        }
        return property;
    }

    boolean isValidData(final String nodeName, final JSONObject data) {
        final boolean valid;
        if ("Pricing".equals(nodeName)) {
            // Pricing needs model, currency and value all non-empty. Category needs authority and
            // value. Every other element passes.
            valid = !(data.optString("model").isEmpty()
                    || data.optString("currency").isEmpty()
                    || data.optString("data").isEmpty());

        } else if ("Category".equals(nodeName)) {
            valid = !(data.optString("authority").isEmpty() || data.optString("data").isEmpty());

        } else {
            valid = true;
        }
        return valid;
    }

    /*
     * Returns a Map of TrackingReport objects, keyed on eventType, corresponding to the element of  <ViewableImpressions>.
     * Valid eventTypes are "Viewable","NotViewable" and "ViewUndetermined". More than one eventType could occur in
     * an <ViewableImpressions> element.
     */
    Map<String,TrackingReport> parseViewableImpression() {
        // list of possible elements in the <ViewableImpression> element, with mapping to equivalent key in JSON tree
        Map<String, String> eventNodes = Map.of("Viewable", "viewable",
                "NotViewable","notViewable",
                "ViewUndetermined", "viewUndetermined");

        Map<String, TrackingReport> aMap = new HashMap<>();
        // check acceptable execution state - can't fire two parses on the same node
        if( ( mAncillary != null ) && ( mAncillary.optJSONObject("viewableImpression") != null ) ) {
            // Only event types with at least one URL get an entry.
            for (String type : eventNodes.keySet()) {
                TrackingReport trackingReport = parseViewableEvent(type);
                if (trackingReport != null) {
                    aMap.put(type, trackingReport);
                }
            }
            // The key is removed only after all three event types have been read, because
            // parseViewableEvent looks each one up in this same node.
            mAncillary.remove("viewableImpression");
            if( mAncillary.length() == 0 ) {
                mAncillary = null;
            }
        }

        return aMap;
    }

    /*
     * Returns the extensions, contained in the Advert, as an Xml tree.
     */
    XmlNode parseExtensions() {
        // This requires ancillary data, and the extensions entry is removed after one parse.
        final XmlNode node = XmlNode.createXmlNode(mAncillary.optString("extensions"));
        mAncillary.remove("extensions");
        if( mAncillary.length() == 0 ) {
            mAncillary = null;
        }
        return node;
    }

    /*
     * Returns a TrackingReport corresponding to the eventType being searched for, which is either "Viewable", "NotViewable"
     * or "ViewUndetermined".
     */
    TrackingReport parseViewableEvent(final String eventType) {

        // VIEWABLE_TYPE is "Viewable", so these keys match the ones in parseViewableImpression.
        Map<String,String> eventNodes = Map.of(VIEWABLE_TYPE, "viewable",
                "NotViewable","notViewable",
                "ViewUndetermined", "viewUndetermined");

        if( mAncillary !=null ) {
            final JSONObject nodeContainer = mAncillary.optJSONObject("viewableImpression");
            if( nodeContainer != null ) {
                final JSONArray nodes = nodeContainer.optJSONArray(eventNodes.get(eventType));
                if ( nodes != null ) {
                    final List<String> urls = JSONUtil.toListOfString(nodes);
                    if (!urls.isEmpty()) {
                        return new TrackingReport(eventType, urls);
                    }
                }
            }
        }

        return null;
    }

    /*
     * Returns all <AdVerifications> node from the advert as a List of AdVerification objects.
     */
    List<AdVerification> parseAdVerifications() {
        List<AdVerification> adVerifications = new ArrayList<>();
        final JSONArray nodeContainer = mAncillary.optJSONArray("adVerifications");
        if (nodeContainer != null) {
            for (int i = 0; i < nodeContainer.length(); i++) {
                final JSONObject node = nodeContainer.optJSONObject(i);
                if (node != null) {
                    // A fresh AdvertData serves only to carry one verification's fields.
                    final AdvertData data = new AdvertData();
                    // A missing vendor stays null rather than an empty string.
                    data.mVerificationVendor = node.optString("vendor", null);
                    data.mVerificationParameters = node.optString("verificationParameters");
                    parseVerificationResources(node, data);
                    parseTrackingEvents(node, data);
                    final AdVerification adVerification = new AdVerification(data, mBroker);
                    // Events from this verification set the REASON macro used in this advert's
                    // tracking URLs.
                    adVerification.addEventListener((event)->{ addMacroSubstitution("REASON", String.valueOf(event.getPayload()));});
                    if (adVerification.isValid()) {
                        adVerifications.add(adVerification);
                    } else {
                        YoLog.w(Constant.getLogTag(), "Discarding invalid AdVerification");
                    }
                }
            }
        }
        // The key is removed even when the array was absent, so verifications are parsed only
        // once.
        mAncillary.remove("adVerifications");
        if (mAncillary.length() == 0) {
            mAncillary = null;
        }
        return adVerifications;
    }

    /*
     * Parses the executable and JavaScript verification resources into the advertData.
     */
    void parseVerificationResources(final JSONObject node, final AdvertData advertData) {
        JSONArray node0 = node.optJSONArray("executableResources");
        if (node0 != null) {
            List<VASTProperty> resources = AdVerification.createVerificationResources(node0, "ExecutableResource");
            advertData.mVerificationResources.addAll(resources);
        }
        node0 = node.optJSONArray("javascriptResources");
        if (node0 != null) {
            List<VASTProperty> resources = AdVerification.createVerificationResources(node0, "JavaScriptResource");
            advertData.mVerificationResources.addAll(resources);
        }
    }

    /*
     * Parses the <Tracking> events into the advertData.
     */
    void parseTrackingEvents(final JSONObject node, final AdvertData advertData) {
        final JSONArray array = node.optJSONArray("trackingEvents");

        if (array != null) {
            // Absent tracking events leave the empty map that AdvertData started with.
            advertData.mVerificationEvents = TrackingReport.createTrackingMap(array, TrackingReport.TrackingType.OTHER, mBroker);
        }
    }

    /*
     * Returns a list of NonLinearCreative objects, if they exist.
     */
    List<NonLinearCreative> parseNonLinears() {
        List<NonLinearCreative> nonLinears = null;
        if( mAncillary != null ) {
            JSONObject nodeContainer = mAncillary.optJSONObject("nonlinearAds");
            if (nodeContainer != null) {
                if( nonLinears == null ) {
                    nonLinears = new ArrayList<>();
                }
                final JSONArray nodes = nodeContainer.optJSONArray("nonlinears");
                // A missing "nonlinears" array ends the loop at once and leaves an empty list.
                for (int i=0; (nodes!=null) && (i<nodes.length()); i++) {
                    final NonLinearCreative nonLinear =
                            NonLinearCreative.createNonLinearCreative(nodeContainer, nodes.optJSONObject(i), mBreakType, mBroker);
                    if (nonLinear != null) {
                        nonLinears.add(nonLinear);
                    }
                }
            }
            mAncillary.remove("nonlinearAds");
            if( mAncillary.length() == 0 ) {
                mAncillary = null;
            }
        }
        // Never null: absent data yields a new empty list.
        return (nonLinears == null ? new ArrayList<>() : nonLinears);
    }

    /*
     * Sets a list of CompanionCreative objects in this advert, if they exist.
     */
    void parseCompanions() {
        List<CompanionCreative> companions = null;
        if( mAncillary != null ) {
            JSONObject nodeContainer = mAncillary.optJSONObject("companionAds");
            if (nodeContainer != null) {
                if( companions == null ) {
                    companions = new ArrayList<>();
                }
                final JSONArray nodes = nodeContainer.optJSONArray("companions");
                for (int i=0; ((nodes!=null) && (i<nodes.length())); i++){
                    final CompanionCreative companion =
                            CompanionCreative.createCompanionCreative(nodeContainer,
                                                                      nodes.optJSONObject(i),
                                                                      mCategory == Category.NONLINEAR,
                                                                      mBroker);
                    if (companion != null) {
                        companions.add(companion);
                    }
                }
                // The required attribute is recorded whenever the companion container exists, even
                // if no companion in it was built.
                mCompanionAdsRequired = nodeContainer.optString("required");
            }
            mAncillary.remove("companionAds");
            if( mAncillary.length() == 0 ) {
                mAncillary = null;
            }
            // Only a non-empty result replaces the current list.
            if( ( companions != null ) && ( !companions.isEmpty() ) ){
                mCompanionCreatives = companions;
            }
        }
    }

    /*
     * Returns the AdvertWrapper from the advert if it exists. The wrapper would be pointing to this advert.
     */
    AdvertWrapper parseWrapper() {
        // This requires ancillary data, and the wrappers entry is removed after one parse.
        final JSONObject node = mAncillary.optJSONObject("wrappers");
        final AdvertWrapper wrapper = AdvertWrapper.createWrapper(node);
        mAncillary.remove("wrappers");
        if( mAncillary.length() == 0 ) {
            mAncillary = null;
        }
        return wrapper;
    }

    /*
     * Creates and adds parsing {@link ParsingErrors.Error}
     * to {@link AnalyticBroker} ParsingErrorList.
     */
    void createParsingErrors( final Map<String,String> params ) {
        String breakId = params.get("breakId");
        // Non-linear adverts are checked only for a linear creative that should not be there. All
        // other adverts are checked for a missing linear creative and an empty media id.
        if(mCategory != Category.NONLINEAR){
            String advertId = params.get("id");
            // check if advert contains linear creative
            if(mLinearCreative == null){
                ParsingErrors.Error error =
                        new ParsingErrors.Error(breakId, "Missing Linear Creative");
                mBroker.getParsingErrorsList().add(error);
            }

            // check if media identifier not valid
            if(TextUtils.isEmpty(mMediaIdentifier)){
                ParsingErrors.Error error =
                        new ParsingErrors.Error(breakId, "Velnodex media Id not found",
                                "Velnodex media Id not found: "+advertId);
                mBroker.getParsingErrorsList().add(error);
            }
        }
        else {
            // check if advert contains linear creative
            if(mLinearCreative != null){
                ParsingErrors.Error error =
                        new ParsingErrors.Error(breakId, "Inappropriate Linear Creative",
                                "Inappropriate Linear Creative");
                mBroker.getParsingErrorsList().add(error);
            }
        }
    }

    /*
     * Adds the provided macro substitutions to this advert.
     */
    void addMacroSubstitutions( final Map<String, String> map ){
        if (map != null){
            mMacroSubstitutions.putAll(map);
        }
    }

    /**
     * Returns true if a non-linear advert has no linear creative, or any other
     * advert has a linear creative.
     * 
     * @return boolean
     */
    @Override
    public boolean isValid() {
        // An empty media id is only a warning; the advert stays valid.
        if (TextUtils.isEmpty(mMediaIdentifier)) {
            YoLog.w(Constant.getLogTag(), "Advert mediaId is empty, advert cannot be tracked with timed metadata playback");
        }
        // The category decides whether a linear creative is required or not allowed.
        if (mCategory == Category.NONLINEAR && mLinearCreative != null) {
            YoLog.e(Constant.getLogTag(), "Non-linear Advert is invalid - contains a linear creative");
            return false;
        }
        if (mCategory != Category.NONLINEAR && mLinearCreative == null) {
            YoLog.e(Constant.getLogTag(), "Advert is invalid - mediaId:" + mMediaIdentifier + " linear creative:" + mLinearCreative);
            return false;
        }
        return true;
    }

    /**
     * Used to generate ViewableImpression tracking
     *
     * @param event the nature of the Tracking event
     */
    @Override
    public void onViewableEvent(final ViewableEvent event) {

        if(mBroker == null){
            YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't fire ViewableEvent");
            return;
        }

        // The key must match the event names used by parseViewableImpression, which are the values
        // of mViewableEventMap.
        String key = mViewableEventMap.get(event);
        TrackingReport report = getViewableImpressions().get(key);

        if(report != null){
            mBroker.fireTrackingReport(report);
        }
    }

    /**
     * Used to generate error tracking
     *
     * @param errorCode VAST error code. Values <= 0 leave the ERRORCODE macro unchanged.
     */
    @Override
    public void onErrorEvent(final int errorCode) {

        if (mBroker == null) {
            YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't signal ErrorEvent");
            return;
        }

        // Error tracking may be absent
        if (mErrors != null) {
            // provide an error code if supplied
            if (errorCode > 0) {
                // The macro is set before firing so the error URLs can pick up the code. A code of
                // zero or less leaves any earlier ERRORCODE value in place.
                addMacroSubstitution("ERRORCODE", Integer.toString(errorCode));
            }
            mBroker.fireTrackingReport(mErrors);
        }
    }

    /**
     * Used to generate impression tracking for non-linear adverts
     */
    @Override
    public void onImpressionEvent() {

        if(mBroker == null){
            YoLog.w(Constant.getLogTag(), "Warning : AnalyticBroker is null - can't signal ImpressionEvent");
            return;
        }

        // Impressions are fired through this event only for non-linear adverts.
        if(mCategory != Category.NONLINEAR){
            YoLog.w(Constant.getLogTag(), "Warning : Advert is not nonlinear - can't signal ImpressionEvent");
            return;
        }

        // Passing false keeps the impressions, so each impression event fires them again.
        TrackingReport report = this.getImpressions(false);

        if(report != null){
            mBroker.fireTrackingReport(report);
        }

    }

    /*
     * Constants
     */

    // Name of the ancillary data containing advert details.
    private static final String ADVERT_ANCILLARY ="ancillary";

    private static final String VIEWABLE_TYPE = "Viewable";

}
