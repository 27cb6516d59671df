/*
 * Turns a VMAP byte array holding VAST adverts into an AnalyticPayload. parse runs an
 * XmlPullParser loop and forwards each start tag (with its attributes), end tag and text event to
 * an AnalyticHandler. The handler fills reusable accumulators from attributes and text; at the
 * matching end tag it builds the finished resource, icon, creative, advert or ad break, keeps it
 * if isValid passes, hands it to the enclosing accumulator and resets the inner one. Finished
 * breaks are sorted by break type, and extension subtrees are mirrored as XmlNode trees through a
 * stack. The result is null without a vmap:VMAP element, after a failed VAST version check, or
 * when the XML cannot be read.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.Version;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Pull parser for accumulating data from a VMAP document containing
 * VAST (Video Ad Serving Template) adverts.
 * <p>
 * The parsed data are packaged in an <i>AnalyticPayload</i>.
 *
 * @see AnalyticPayload
 */
public final class AnalyticParser {


    /**
     * The precompiled regex pattern
     */
    private static final Pattern YOPSI_PATTERN = Pattern.compile("yo.p.si=([^&]+)");

    /**
     * The minimum VAST version accepted by this implementation
     */
    private static final Version mMinVASTVersion = new Version("4.2");


    /**
     * Parse xml supplied as bytes into the corresponding velnodex objects.
     *
     * @param xmlBytes       xml as bytes
     * @param analyticBroker  Velnodex Analytic Broker (AnalyticBroker).
     * @return {@link AnalyticPayload} a parsed package for xml doc
     */
    public static AnalyticPayload parse(final byte[] xmlBytes, final AnalyticBroker analyticBroker) {

        // An XmlPullParserException or IOException thrown while creating the parser or reading
        // events falls through to the log call below and a null return. Runtime exceptions from
        // the handler are not caught by this clause.
        try {
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(xmlBytes);

            // The factory is left unconfigured, so namespace processing stays off and getName
            // returns prefixed names such as vmap:AdBreak, which is what the handler's switch
            // cases match; the same elements under other prefixes would not match.
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(inputStream, "UTF-8");

            final AnalyticHandler analyticHandler = new AnalyticHandler(analyticBroker);
            // One map is reused for every start tag: it is filled with the tag's attributes,
            // passed to onStartElement and cleared right after, so values must be read from it
            // during that call.
            final HashMap<String, String> attributes = new HashMap<>(3);

            int eventType = parser.getEventType();

            // The loop stops at END_DOCUMENT or as soon as the handler flags a VAST element as
            // invalid, so nothing after the rejected VAST start tag is read.
            while (analyticHandler.mIsValidVAST && eventType != XmlPullParser.END_DOCUMENT) {

                // Only start tags, end tags and text reach the handler. With next() the parser
                // folds entity references into TEXT events and reports whitespace between tags as
                // TEXT too, which is why the handler trims text before using it.
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        final int attributeCount = parser.getAttributeCount();
                        for (int i = 0; i < attributeCount; i++) {
                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        analyticHandler.onStartElement(parser.getName(), attributes);
                        attributes.clear();
                        break;
                    case XmlPullParser.END_TAG:
                        analyticHandler.onEndElement(parser.getName());
                        break;
                    case XmlPullParser.TEXT:
                        analyticHandler.onTextData(parser.getText());
                        break;
                    default:
                        // nop
                }

                eventType = parser.next();
            }

            // This is checked before validity, so a document that has neither a vmap:VMAP element
            // nor a valid VAST version is reported as missing VMAP. The element only has to appear
            // somewhere before parsing stops.
            if (!analyticHandler.mIsVmap) {
                YoLog.e(Constant.getLogTag(), "Failed to parse document: VMAP not found");
                return null;
            }

            if (!analyticHandler.mIsValidVAST) {
                YoLog.e(Constant.getLogTag(), "Failed to parse document: VAST not valid");
                return null;
            }

            // The payload receives the handler, with its break lists, stream data and early
            // return, together with the original bytes.
            return new AnalyticPayload(analyticHandler, xmlBytes);

        } catch (XmlPullParserException | IOException e) {
            YoLog.e(Constant.getLogTag(), "Failed to parse VMAP", e);
        }

        // Reached only after a parser or I/O exception was caught and logged.
        return null;
    }


    /**
     * The handler for the parser's element and text events
     */
    public static class AnalyticHandler {

        /**
         * Filled in parseOnEndVmapAdBreak: each valid break goes into the list for its break type.
         * A valid break whose type is none of LINEAR, NONLINEAR or DISPLAY ends up in none of the
         * lists.
         */
        public final List<AdBreak>  mLinearAdBreaks    = new ArrayList<>();
        public final List<AdBreak>  mNonLinearAdBreaks = new ArrayList<>();
        public final List<AdBreak>  mDisplayAdBreaks   = new ArrayList<>();

        /**
         * Holds the text of the most recent TEXT event and is reset to null at every end tag, so
         * an end tag sees only text that arrived since the previous end tag. For <A>x<B>y</B></A>,
         * </B> sees "y" and </A> sees nothing unless text follows </B>.
         */
        private String mCharacters = null;

        /**
         * Absolute early-return time in milliseconds, copied from a discarded ad break whose early
         * return was set; a later such break replaces the earlier value.
         */
        private long mEarlyReturn;

        /**
         * Set by a vmap:VMAP start tag; parse returns null without it.
         */
        private boolean mIsVmap;
        /**
         * Starts true and turns false on a VAST start tag whose version fails checkValidVersion,
         * which ends the parse loop.
         */
        private boolean mIsValidVAST = true;
        /**
         * Broker used to normalise linear break starts and passed into the ad breaks, creatives
         * and icons built here.
         */
        private final AnalyticBroker mBroker;

        /**
         * Is this node within {@code Extensions}. Do not parse any
         * extension data to object model. Just mirror into XML nodes
         * for later access
         */
        private boolean mProcessingAdvertExtensions;

        /**
         * As above, but for {@code CreativeExtensions}
         */
        private boolean mProcessingCreativeExtensions;


        /**
         * Each accumulator is one instance reused for every element of its kind. Start handlers
         * write into it, and the matching end handler builds the finished object from it and then
         * resets it, so data from one ad break, advert, creative or icon does not carry into the
         * next.
         */
        final StreamData mStreamData;
        final AdbreakData mAdbreakData;
        final AdvertData mAdvertData;
        final NonLinearAdsData mNonLinearAdsData;
        final CreativeData mCreativeData;
        final CompanionAdsData mCompanionAdsData;
        final IconData mIconData;
        final IconClickFallbackImageData mIconClickFallbackImageData;


        /**
         * Creates fresh accumulators and keeps the broker for the end handlers.
         */
        AnalyticHandler(AnalyticBroker analyticBroker) {

            mStreamData   = new StreamData();
            mAdbreakData  = new AdbreakData();
            mAdvertData   = new AdvertData();
            mNonLinearAdsData = new NonLinearAdsData();
            mCreativeData = new CreativeData();
            mCompanionAdsData = new CompanionAdsData();
            mIconData = new IconData();
            mIconClickFallbackImageData = new IconClickFallbackImageData();
            mBroker = analyticBroker;
        }


        /**
         * Stores the raw text for whichever end handler runs next. Inside a mirrored extension,
         * the text is also written to the innermost open XmlNode, because the normal end handlers
         * are bypassed there.
         */
        void onTextData(final String characters) {

            mCharacters = characters;

            if (mProcessingAdvertExtensions || mProcessingCreativeExtensions) {
                parseOnTextDataForExtensions();
            }
        }


        /**
         * Picks the advert extension stack while an Extension is mirrored, otherwise the companion
         * or regular creative extension stack according to the current creative type. Text that
         * trims to empty, such as whitespace between tags, is ignored, and nothing happens while
         * the chosen stack is empty.
         */
        private void parseOnTextDataForExtensions() {

            if (!TextUtils.isEmpty(getCharacters())) {

                List<XmlNode> lastStack;

                if (mProcessingAdvertExtensions) {
                    lastStack = mAdvertData.mExtensionStack;
                } else {
                    if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION) {
                        lastStack = mCreativeData.mCompanionExtensionStack;
                    } else {
                        lastStack = mCreativeData.mExtensionStack;
                    }
                }

                if (!lastStack.isEmpty()) {
                    final XmlNode lastNode = lastStack.get(lastStack.size() - 1);
                    lastNode.setInnerText(getCharacters());
                }
            }
        }


        public StreamData getStreamData() {
            return mStreamData;
        }


        /**
         * Zero unless some discarded ad break carried an early return.
         */
        public long getEarlyReturn() {
            return mEarlyReturn;
        }


        /**
         * An earlyReturn attribute takes precedence: when it is present, duration is not read at
         * all. A value converting to 0 milliseconds is treated as invalid and only logged. The
         * position attribute is stored in every case and later feeds the broker's normalisation of
         * linear starts.
         */
        private void parseOnStartVelnodexAdBreak(HashMap<String,String> attributes) {

            final String earlyReturn = attributes.get("earlyReturn");
            final String duration = attributes.get("duration");

            if (!TextUtils.isEmpty(earlyReturn)){
                int valueInMillis = ConversionUtils.timeStringtoMillis(earlyReturn);
                if (valueInMillis != 0) {
                    // The offset is added to the break start as it stands now, so it is relative
                    // to the enclosing vmap:AdBreak only if that start tag was already handled.
                    // With a start of 30000 and an earlyReturn of 5000 ms, the stored value is
                    // 35000.
                    mAdbreakData.setRelativeEarlyReturn(valueInMillis);
                } else {
                    YoLog.e(Constant.getLogTag(),
                            "Invalid early return value '" + earlyReturn + "'");
                }
            }
            else {
                // Reached only when earlyReturn is missing or empty. With an invalid earlyReturn,
                // the duration keeps its previous value, which is 0 after a reset.
                mAdbreakData.mDuration = ConversionUtils.timeStringtoMillis(duration);
            }

            mAdbreakData.mPosition = attributes.get("position");
        }


        /**
         * Copies the host and suffix attributes verbatim, converts duration to milliseconds, pulls
         * the session identifier out of the suffix and parses the program date-times. A second
         * velnodex:Stream overwrites the same StreamData, except that a session identifier not
         * found, or dates not supplied, the second time keep their old values.
         */
        private void parseOnStartVelnodexStream(HashMap<String,String> attributes) {

            mStreamData.mHostNode   = attributes.get("urlDomain");
            mStreamData.mHostSuffix = attributes.get("urlSuffix");
            mStreamData.mDuration   = ConversionUtils.timeStringtoMillis(attributes.get("duration"), 0);

            // extract the session identifier (yo.p.si param) from the urlSuffix
            if (mStreamData.mHostSuffix != null) {
                final Matcher matcher = YOPSI_PATTERN.matcher(mStreamData.mHostSuffix);
                if (matcher.find()) {
                    mStreamData.mSessionIdentifier = matcher.group(1);
                }
            }

            // The three dates are considered only when both pdtstart and pdtend are non-empty;
            // otherwise pdtinitial is ignored even if present.
            final String pdtInitial = attributes.get("pdtinitial");
            final String pdtStart   = attributes.get("pdtstart");
            final String pdtEnd     = attributes.get("pdtend");

            // PDTs are only used when both start and end are present
            if (!TextUtils.isEmpty(pdtStart) && !TextUtils.isEmpty(pdtEnd)) {

                // The pattern has no time-zone field, so dates are read in the device's default
                // time zone, and Locale.ENGLISH keeps parsing independent of the user's locale.
                // SimpleDateFormat is lenient by default, and parse reads from the start of the
                // string without requiring all of it to be used.
                final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);

                // An unreadable initial date is dropped without a log and does not affect start
                // and end.
                if (!TextUtils.isEmpty(pdtInitial)) {
                    try {
                        mStreamData.mPdtInitial = parser.parse(pdtInitial);
                    } catch (ParseException e) {
                        mStreamData.mPdtInitial = null;
                    }
                }

                try {
                    final Date start = parser.parse(pdtStart);
                    // Equal start and end are accepted; only a strictly earlier end is rejected
                    // below.
                    final Date end   = parser.parse(pdtEnd);

                    // end must be same or after start. If not, leave start and end unset
                    // and clear the initial PDT
                    if (end.before(start)) {
                        YoLog.w(Constant.getLogTag(), "PDT end before start for STREAM");
                        mStreamData.mPdtInitial = null;
                    }
                    else {
                        mStreamData.mPdtStart = start;
                        mStreamData.mPdtEnd   = end;
                    }
                } catch (ParseException e) {
                    YoLog.w(Constant.getLogTag(), "Invalid PDT start or end for STREAM");
                    mStreamData.mPdtInitial = null;
                    mStreamData.mPdtStart = null;
                    mStreamData.mPdtEnd = null;
                }
            }
        }


        /**
         * Missing or empty id, creativeId and AdSystem attributes become empty strings. Each
         * AdWrapper becomes the new top-level wrapper and takes the previous one as its child, so
         * the last wrapper seen in an advert ends up outermost: with W1 then W2, W2 is top-level
         * and W1 is its child. AdvertData.clear drops the chain at the end of each Ad.
         */
        private void parseOnStartAdWrapper(HashMap<String,String> attributes) {

            String id = attributes.get("id");
            if (TextUtils.isEmpty(id)) {
                id = "";
            }
            String creativeId = attributes.get("creativeId");
            if (TextUtils.isEmpty(creativeId)) {
                creativeId = "";
            }
            String adSystem = attributes.get("AdSystem");
            if (TextUtils.isEmpty(adSystem)) {
                adSystem = "";
            }

            final AdvertWrapper advertWrapper = new AdvertWrapper(id, creativeId, adSystem);
            if (mAdvertData.mTopLevelWrapper != null) {
                // link the previous top-level wrapper as a child
                advertWrapper.setChild(mAdvertData.mTopLevelWrapper);
            }
            mAdvertData.mTopLevelWrapper = advertWrapper;
        }


        /**
         * Identifiers are stored as given and may be null. A sequence that
         * ConversionUtils.toInteger returns as null becomes 0. These fields survive the
         * per-creative clear and are reset only by clearAll at the end of the Creative.
         */
        private void parseOnStartCreative(HashMap<String,String> attributes) {

            mCreativeData.mAdvertId = attributes.get("adId");
            mCreativeData.mId = attributes.get("id");
            final Integer sequence = ConversionUtils.toInteger(attributes.get("sequence"));
            mCreativeData.mSequence = (sequence != null) ? sequence : 0;
        }


        /**
         * Reads the advert identity attributes; sequence falls back to 0 as for creatives. The
         * non-linear flag depends on the break type of the enclosing vmap:AdBreak, so that start
         * tag must come before the Ad. The flag is later copied onto each valid NonLinear and
         * Companion creative built in this advert.
         */
        private void parseOnStartAd(HashMap<String,String> attributes) {

            mAdvertData.mId       = attributes.get("id");
            final Integer seq     = ConversionUtils.toInteger(attributes.get("sequence"));
            mAdvertData.mSequence = (seq != null) ? seq : 0;
            mAdvertData.mAdType   = attributes.get("adType");

            // adverts outside a linear break are non-linear
            if (AdBreak.getBreakTypeFromString(mAdbreakData.mBreakType) != AdBreak.BreakType.LINEAR) {
                mAdvertData.mNonLinear = true;
            }
        }


        /**
         * Which property list is non-empty decides whether this resource belongs to an icon click
         * fallback image, an icon or the creative. The fallback image is checked first because it
         * sits inside an Icon, and both lists are emptied when their elements end. The creative
         * type is kept until parseOnEndStaticResource builds the resource from the element's text.
         */
        private void parseOnStartStaticResource(HashMap<String,String> attributes) {

            if (!mIconClickFallbackImageData.mProperties.isEmpty()) {
                mIconClickFallbackImageData.mStaticResourceCreativeType = attributes.get("creativeType");
            } else if (!mIconData.mProperties.isEmpty()) {
                mIconData.mStaticResourceCreativeType = attributes.get("creativeType");
            } else {
                mCreativeData.mStaticResourceCreativeType = attributes.get("creativeType");
            }
        }


        /**
         * The flag is true for "true" in any letter case or for "1"; "yes", an empty value or a
         * missing attribute give false. Only the icon and the creative are told apart here.
         */
        private void parseOnStartHtmlResource(HashMap<String,String> attributes) {

            final String xmlEncoded = attributes.get("xmlEncoded");
            final boolean isEncoded = "true".equalsIgnoreCase(xmlEncoded) || "1".equals(xmlEncoded);

            if (!mIconData.mProperties.isEmpty()) {
                mIconData.mHTMLResourceEncoded = isEncoded;
            } else {
                mCreativeData.mHTMLResourceEncoded = isEncoded;
            }
        }


        /**
         * The event name becomes the map key used in parseOnEndTracking. A progress event carrying
         * an offset gets the offset appended, so "progress" with offset "10%" becomes
         * "progress-10%" and each offset keeps its own report; without an offset the key stays
         * "progress".
         */
        private void parseOnStartTracking(HashMap<String,String> attributes) {

            mCreativeData.mTrackingEvent = attributes.get("event");

            // take offset into account for manufacturing a key for the mapping
            // of progress events
            if ("progress".equals(mCreativeData.mTrackingEvent)) {

                final String offset = attributes.get("offset");
                if (offset != null && !TextUtils.isEmpty(offset)) {
                    mCreativeData.mTrackingEvent += "-" + offset;
                }
            }
        }


        /**
         * The model is upper-cased with the default locale, so "cpm" becomes "CPM". A missing
         * model is stored as an empty string, which makes parseOnEndPricing discard the property;
         * currency may stay null and is checked at the end tag.
         */
        private void parseOnStartPricing(HashMap<String,String> attributes) {

            final String model = attributes.get("model");
            if (model != null) {
                mAdvertData.mPricingModel = model.toUpperCase();
            } else {
                mAdvertData.mPricingModel = "";
            }
            mAdvertData.mPricingCurrency = attributes.get("currency");
        }


        /**
         * A missing type counts as empty, so that extension is mirrored. Mirroring turns on
         * advert-extension mode, under which every later start and end tag goes only to the
         * extension stack until this element closes. Extensions whose type contains com.velnodex
         * or AdVerifications are not mirrored and leave the mode off, so their children run
         * through the normal handlers, for example Verification and JavaScriptResource.
         */
        private void parseOnStartExtension(String localName, HashMap<String,String> attributes) {

            String type = attributes.get("type");
            if (type == null) {
                type = "";
            }

            // if it's a Velnodex extension, or AdVerifications, don't treat
            // this as a general extension
            if (!(type.contains("com.velnodex") || type.contains("AdVerifications"))) {

                mProcessingAdvertExtensions = true;
                // The Extensions root pushed at its start tag is already at the bottom, so this
                // node makes the stack size 2, the level at which
                // parseAdvertExtensionsForOnEndDefault recognises the end of the top-level
                // extension.
                mAdvertData.mExtensionStack.add(new XmlNode(localName, attributes));
            }
        }


        /**
         * Uses the same type filter as parseOnStartExtension. A mirrored creative extension turns
         * on creative-extension mode and goes onto the companion or regular creative stack, above
         * the CreativeExtensions root.
         */
        private void parseOnStartCreativeExtension(String localName, HashMap<String,String> attributes) {

            String type = attributes.get("type");
            if (type == null) {
                type = "";
            }

            if (!(type.contains("com.velnodex") || type.contains("AdVerifications"))) {

                mProcessingCreativeExtensions = true;
                addToCreativeExtensionStack(new XmlNode(localName, attributes));
            }
        }


        /**
         * Every element nested inside a mirrored extension becomes an XmlNode on the active stack;
         * advert-extension mode is checked first.
         */
        private void parseOnStartExtensionElement(String localName, HashMap<String,String> attributes) {

            // this will include extensions nested under the starting
            // general extension node
            if (mProcessingAdvertExtensions) {
                mAdvertData.mExtensionStack.add(new XmlNode(localName, attributes));
            }
            else if (mProcessingCreativeExtensions) {
                addToCreativeExtensionStack(new XmlNode(localName, attributes));
            }
        }


        /**
         * Companion creatives keep their extensions on a separate stack, chosen from the current
         * creative type. The same choice is repeated in pop and in the text handler, so the type
         * must not change between an extension's start and end.
         */
        private void addToCreativeExtensionStack(XmlNode xmlNode) {

            if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION) {
                mCreativeData.mCompanionExtensionStack.add(xmlNode);
            }
            else {
                mCreativeData.mExtensionStack.add(xmlNode);
            }
        }


        /**
         * While an extension is being mirrored nothing else runs, so elements inside it never
         * reach the object model even when their names match, such as a nested Tracking. Otherwise
         * the name goes through three switches: VMAP and Velnodex elements, advert-level elements
         * and creative-level elements. No name appears in more than one switch, so at most one
         * handler runs per tag.
         */
        void onStartElement(String localName, HashMap<String,String> attributes) {

            // handle outstanding extension level
            if (mProcessingAdvertExtensions || mProcessingCreativeExtensions) {
                parseOnStartExtensionElement(localName, attributes);
                return;
            }

            // handle Velnodex and VMAP elements first
            switch (localName) {
                case "velnodex:AdBreak":
                    parseOnStartVelnodexAdBreak(attributes);
                    break;

                case "velnodex:Stream":
                    parseOnStartVelnodexStream(attributes);
                    break;

                case "vmap:VMAP":
                    mIsVmap = true;
                    break;

                // The break type is stored first because the start offset, and later the Ad
                // handler, depend on it. timeOffset is converted with -1 as the second argument
                // for linear breaks and 0 otherwise; linear starts are also normalised by the
                // broker when the break ends.
                case "vmap:AdBreak":
                    mAdbreakData.mBreakType = attributes.get("breakType");

                    String timeOffset = attributes.get("timeOffset");
                    int offset = (AdBreak.getBreakTypeFromString(mAdbreakData.mBreakType) == AdBreak.BreakType.LINEAR ? -1 : 0);
                    mAdbreakData.mStart = ConversionUtils.timeStringtoMillis(timeOffset, offset);

                    mAdbreakData.mIdentifier = attributes.get("breakId");
                    break;

                // Only the event name is taken here; the URL arrives as text and is handled at the
                // end tag.
                case "vmap:Tracking":
                    mAdbreakData.mTrackingEvent = attributes.get("event");
                    break;

                default:
                    // nop
            }

            switch (localName) {

                // A failed version check ends the parse loop right after this call, and parse then
                // returns null.
                case "VAST":
                    if (!checkValidVersion(attributes.get("version"))) {
                        YoLog.e(Constant.getLogTag(), "Invalid or missing VAST version; is AV tag defined?");
                        mIsValidVAST = false;
                    }
                    break;

                case "AdSystem":
                    mAdvertData.mAdSystemVersion = attributes.get("version");
                    break;

                case "Ad":
                    parseOnStartAd(attributes);
                    break;

                case "Advertiser":
                    mAdvertData.mAdvertiserId = attributes.get("id");
                    break;

                case "Category":
                    mAdvertData.mCategoryAuthority = attributes.get("authority");
                    break;

                case "Pricing":
                    parseOnStartPricing(attributes);
                    break;

                case "UniversalAdId":
                    mCreativeData.mUniversalAdIdRegistry = attributes.get("idRegistry");
                    break;

                case "Survey":
                    mAdvertData.mSurveyType = attributes.get("type");
                    break;

                // Pushes the root node that mirrored Extension elements are attached to; pop(true,
                // false) removes it at the end tag and stores it as the advert's extensions.
                case "Extensions":
                    mAdvertData.mExtensionStack.add(new XmlNode(localName, attributes));
                    break;

                case "AdWrapper":
                    parseOnStartAdWrapper(attributes);
                    break;

                default:
                    // nop
            }

            switch (localName) {

                case "Creative":
                    parseOnStartCreative(attributes);
                    break;

                // Sets the creative type that steers tracking events, creative extensions and
                // companion handling until another creative container starts or the advert ends.
                case "Linear":
                    mAdvertData.mCurrentCreativeType = CreativeType.LINEAR;
                    mCreativeData.mSkipOffset = attributes.get("skipoffset");
                    break;

                case "NonLinearAds":
                    mAdvertData.mCurrentCreativeType = CreativeType.NONLINEAR;
                    break;

                case "NonLinear":
                    populateNonLinearPropertyList(attributes);
                    break;

                case "CompanionAds":
                    mAdvertData.mCurrentCreativeType = CreativeType.COMPANION;
                    mCompanionAdsData.mRequired = attributes.get("required");
                    break;

                case "Companion":
                    populateCompanionPropertyList(attributes);
                    break;

                // The property is created here with its xmlEncoded attribute and gets its text
                // value at the AdParameters end tag; it belongs to the current creative and is
                // cleared with it.
                case "AdParameters":
                    mCreativeData.mAdParameters = new VASTProperty("AdParameters", null, "xmlEncoded",
                                                                   attributes.get("xmlEncoded"));
                    break;

                case "Icon":
                    populateIconPropertyList(attributes);
                    break;

                case "Tracking":
                    parseOnStartTracking(attributes);
                    break;

                case "StaticResource":
                    parseOnStartStaticResource(attributes);
                    break;

                case "HTMLResource":
                    parseOnStartHtmlResource(attributes);
                    break;

                // Filling the fallback image property list is what marks a fallback image as open
                // for StaticResource and AltText; only width and height are recorded.
                case "IconClickFallbackImage":
                    populateIconClickFallbackImagePropertyList(attributes);
                    break;

                // Adds apiFramework, type and a variableDuration that defaults to "false". This
                // guarantees a non-empty creative property list, so parseOnEndLinear builds an
                // InteractiveCreative.
                case "InteractiveCreativeFile":
                    populateInteractiveCreativePropertyList(attributes);
                    break;

                case "Verification":
                    mAdvertData.mVerificationVendor = attributes.get("vendor");
                    break;

                // Both verification resource elements share mVerificationApiFramework. Each end
                // handler resets what it read, so attributes of one resource cannot leak into the
                // next.
                case "JavaScriptResource":
                    mAdvertData.mVerificationApiFramework = attributes.get("apiFramework");
                    mAdvertData.mVerificationBrowserOptional = attributes.get("browserOptional");
                    break;

                case "ExecutableResource":
                    mAdvertData.mVerificationApiFramework = attributes.get("apiFramework");
                    mAdvertData.mVerificationResourceType = attributes.get("type");
                    break;

                // Pushes the root for creative extensions onto the stack chosen by the current
                // creative type; pop(false, false) stores it at the end tag.
                case "CreativeExtensions":
                    addToCreativeExtensionStack(new XmlNode(localName, attributes));
                    break;

                case "CreativeExtension":
                    parseOnStartCreativeExtension(localName, attributes);
                    break;

                case "Extension":
                    parseOnStartExtension(localName, attributes);
                    break;

                default:
                    // nop
            }
        }


        /**
         * Before the AdBreak is built, a linear break has its start normalised by the broker using
         * the position from velnodex:AdBreak. The break then runs postParse and is kept only if
         * valid. An invalid break that carried an early return hands that time to the handler
         * instead of being logged. The accumulator is reset in every case.
         */
        private void parseOnEndVmapAdBreak() {

            if (AdBreak.getBreakTypeFromString(mAdbreakData.mBreakType) == AdBreak.BreakType.LINEAR) {
                mAdbreakData.mStart = mBroker.normaliseAdBreakStart(mAdbreakData.mStart, mAdbreakData.mPosition);
            }

            final AdBreak adBreak = new AdBreak(mAdbreakData.mStart, mAdbreakData.mDuration, mAdbreakData.mPosition,
                    mAdbreakData.mTimelineTrackingMap, mAdbreakData.mBreakType, mAdbreakData.mIdentifier, null);

            if (!mAdbreakData.mAdverts.isEmpty()) {
                // setAdverts is not called when no valid advert was collected.
                adBreak.setAdverts(mAdbreakData.mAdverts);
            }

            adBreak.postParse(mBroker);
            if (adBreak.isValid()) {

                final AdBreak.BreakType breakType = AdBreak.getBreakTypeFromString(mAdbreakData.mBreakType);

                switch (breakType) {

                    case LINEAR:
                        mLinearAdBreaks.add(adBreak);
                        break;

                    case NONLINEAR:
                        mNonLinearAdBreaks.add(adBreak);
                        break;

                    case DISPLAY:
                        mDisplayAdBreaks.add(adBreak);
                        break;

                    default:
                        // nop
                }
            }
            else {
                if (mAdbreakData.mEarlyReturn != 0) {
                    mEarlyReturn = mAdbreakData.mEarlyReturn;
                }
                else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty ad break");
                }
            }

            // clear assigns new collections rather than emptying the old ones, so the advert list
            // and tracking map handed to this AdBreak keep their contents.
            mAdbreakData.clear();
        }


        /**
         * Collects vmap:Tracking URLs into the break's timeline map, keyed by event name.
         * Unrecognised events and empty text are dropped with a log. A repeated event appends to
         * the existing report, so the same event listed twice gives one report with two URLs.
         */
        private void parseOnEndVmapTracking() {

            // the tracking URI
            if (TrackingReport.isValidAdBreakEvent(mAdbreakData.mTrackingEvent)) {

                if (!TextUtils.isEmpty(getCharacters())) {
                    TrackingReport report = mAdbreakData.mTimelineTrackingMap.get(mAdbreakData.mTrackingEvent);
                    if (report == null) {
                        report = new TrackingReport(mAdbreakData.mTrackingEvent, getCharacters());
                        mAdbreakData.mTimelineTrackingMap.put(mAdbreakData.mTrackingEvent, report);
                    }
                    else {
                        report.addTrackingUrl(getCharacters());
                    }
                }
                else {
                    YoLog.w(Constant.getLogTag(), "Discarding empty VMAP tracking URL");
                }
            }
            else {
                YoLog.d(64, Constant.getLogTag(), "Discarding invalid vmap:Tracking event");
            }
        }


        /**
         * Builds the Advert from everything collected since the Ad start: properties, creatives,
         * tracking, verifications, extensions and wrappers. An invalid advert is logged with its
         * id and dropped. Either way the accumulator is reset, which also returns the current
         * creative type to NONE.
         */
        private void parseOnEndAd() {

            final Advert advert = new Advert(mAdvertData);
            if (advert.isValid()) {
                mAdbreakData.mAdverts.add(advert);
            }
            else {
                YoLog.w(Constant.getLogTag(), "Invalid advert, discarding (" + mAdvertData.mId + ")");
            }

            mAdvertData.clear();
        }


        /**
         * ClickTracking, NonLinearClickTracking and CompanionClickTracking all append to the same
         * creative list; whichever of Linear, NonLinear or Companion ends next consumes it.
         */
        private void parseOnEndClickTracking() {

            // clickthrough tracking URL
            if (!TextUtils.isEmpty(getCharacters())) {
                mCreativeData.mClickThroughTrackings.add(getCharacters());
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty click tracking URL");
            }
        }


        private void parseOnEndNonLinearClickTracking() {
            // non-linear clickthrough tracking URL
            if (!TextUtils.isEmpty(getCharacters())) {
                mCreativeData.mClickThroughTrackings.add(getCharacters());
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Nonlinear click tracking URL");
            }
        }


        private void parseOnEndCompanionClickTracking() {
            // Companion clickthrough tracking URL
            if (!TextUtils.isEmpty(getCharacters())) {
                mCreativeData.mClickThroughTrackings.add(getCharacters());
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Companion click tracking URL");
            }
        }


        /**
         * Icon click tracking URLs go to the icon accumulator and are passed on only if the icon
         * has a click-through URL.
         */
        private void parseOnEndIconClickTracking() {
            // Icon clickthrough tracking URL
            if (!TextUtils.isEmpty(getCharacters())) {
                mIconData.mClickTrackings.add(getCharacters());
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Icon click tracking URL");
            }
        }


        /**
         * Custom click URLs are kept even without a click-through URL; in that case
         * parseOnEndLinear builds VideoClicks from them alone.
         */
        private void parseOnEndCustomClick() {
            // custom clickthrough URLs
            if (!TextUtils.isEmpty(getCharacters())) {
                mCreativeData.mClickThroughCustoms.add(getCharacters());
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty custom click URL");
            }
        }


        /**
         * View tracking URLs alone are enough for parseOnEndIcon to build a VideoClicks object.
         */
        private void parseOnEndIconViewTracking() {
            // Icon view tracking URI
            if (!TextUtils.isEmpty(getCharacters())) {
                mIconData.mViewTrackings.add(getCharacters());
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Icon view tracking URL");
            }
        }


        /**
         * Unlike the per-creative clear after Linear, NonLinear and Companion, clearAll also
         * resets the ids, sequence, UniversalAdIds and the regular creative extension stack. These
         * are therefore shared by every NonLinear or Companion inside one Creative element and
         * dropped only here.
         */
        private void parseOnEndCreative() {

            mCreativeData.clearAll();
        }


        /**
         * Builds the VideoClicks, an optional InteractiveCreative and the LinearCreative from the
         * creative accumulator. Click tracking URLs are passed only with a click-through URL; with
         * only custom clicks, the tracking list is left out. An invalid InteractiveCreative is
         * dropped, but the linear creative is still built without it. A valid linear replaces any
         * earlier one on the advert.
         */
        private void parseOnEndLinear() {

            VideoClicks videoClicks = null;
            if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl) || !mCreativeData.mClickThroughCustoms.isEmpty()) {

                if (TextUtils.isEmpty(mCreativeData.mClickThroughUrl)) {
                    videoClicks = new VideoClicks(null, null, mCreativeData.mClickThroughCustoms);
                }
                else {
                    videoClicks = new VideoClicks(mCreativeData.mClickThroughUrl,
                            mCreativeData.mClickThroughTrackings,
                            mCreativeData.mClickThroughCustoms);
                }
            }

            // parse the interactive creative (VPAID creative)
            InteractiveCreative interactiveCreative = null;
            // Inside a Linear, the property list becomes non-empty only through an
            // InteractiveCreativeFile, whose handler always adds at least variableDuration.
            if (!mCreativeData.mProperties.isEmpty()) {

                final InteractiveCreative icCreative = new InteractiveCreative(mCreativeData.mICSource,
                                                                               mCreativeData.mProperties,
                                                                               mBroker,
                                                                               mCreativeData.mInteractiveTracking);
                if (icCreative.isValid()) {
                    interactiveCreative = icCreative;
                }
                else {
                    YoLog.w(Constant.getLogTag(), "Discarding invalid InteractiveCreative");
                }
            }

            final LinearCreative linearCreative = new LinearCreative(mCreativeData,
                                                                     videoClicks,
                                                                     interactiveCreative,
                                                                     mBroker);
            if (linearCreative.isValid()) {
                mAdvertData.mLinearCreative = linearCreative;
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding invalid LinearCreative");
            }

            // Because clear assigns new collections, the icon list, tracking map and properties
            // read above stay with the built creative while the accumulator starts empty.
            mCreativeData.clear();
        }


        /**
         * Click tracking is included only when a click-through URL exists; without one, the
         * tracking URLs are discarded by the following clear. Non-linear tracking events are not
         * passed here, because parseOnEndTracking stores them at the NonLinearAds level.
         */
        private void parseOnEndNonLinear() {

            VideoClicks videoClicks = null;
            if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl)) {
                videoClicks = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings, null);
            }

            final NonLinearCreative nl = new NonLinearCreative(mCreativeData,
                                                               videoClicks,
                                                               mCreativeData.mNonlinearResources,
                                                               mBroker);

            if (nl.isValid()) {
                // The advert's break-derived flag is copied onto the creative after validation.
                nl.setNonLinear(mAdvertData.mNonLinear);
                mNonLinearAdsData.mNonLinearCreatives.add(nl);
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding invalid NonLinear");
            }

            mCreativeData.clear();
        }


        /**
         * Works like NonLinear, but companions also receive the creative tracking map, which
         * companion tracking events have filled since the last per-creative clear.
         */
        private void parseOnEndCompanion() {

            VideoClicks videoClicks = null;
            if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl)) {
                videoClicks = new VideoClicks(mCreativeData.mClickThroughUrl, mCreativeData.mClickThroughTrackings, null);
            }

            final CompanionCreative cc = new CompanionCreative(mCreativeData,
                                                               videoClicks,
                                                               mCreativeData.mNonlinearResources,
                                                               mCreativeData.mTrackingMap,
                                                               mBroker);

            if (cc.isValid()) {
                cc.setNonLinear(mAdvertData.mNonLinear);
                mCompanionAdsData.mCompanions.add(cc);
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding invalid Companion");
            }

            mCreativeData.clear();
        }


        /**
         * The third VideoClicks argument receives view trackings here, the slot that custom clicks
         * use for linears; with no click-through URL, the click tracking URLs are left out. The
         * finished icon joins the current creative's icon list. Clearing the icon accumulator
         * empties its property list, which sends later resources back to the creative.
         */
        private void parseOnEndIcon() {

            VideoClicks videoClicks = null;
            if (!TextUtils.isEmpty(mIconData.mClickThroughUrl) || !mIconData.mViewTrackings.isEmpty()) {

                if (TextUtils.isEmpty(mIconData.mClickThroughUrl)) {
                    videoClicks = new VideoClicks(null, null, mIconData.mViewTrackings);
                }
                else {
                    videoClicks = new VideoClicks(mIconData.mClickThroughUrl,
                            mIconData.mClickTrackings,
                            mIconData.mViewTrackings);
                }
            }

            final IndustryIcon icon = new IndustryIcon(mIconData.mProperties,
                                                       mIconData.mResources,
                                                       videoClicks,
                                                       mIconData.mClickFallbackImages,
                                                       mBroker);

            if (icon.isValid()) {
                mCreativeData.mIcons.add(icon);
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding invalid Icon");
            }

            mIconData.clear();
        }


        /**
         * Pricing needs text, a currency and a non-empty model. The model attribute is added
         * before the check, but the property is discarded when either attribute value is missing.
         */
        private void parseOnEndPricing() {

            if (!TextUtils.isEmpty(getCharacters())) {

                final VASTProperty pricing = new VASTProperty("Pricing",
                                                              getCharacters(),
                                                              "currency",
                                                              mAdvertData.mPricingCurrency);
                pricing.addAttribute("model", mAdvertData.mPricingModel);

                if (!TextUtils.isEmpty(mAdvertData.mPricingCurrency) && !TextUtils.isEmpty(mAdvertData.mPricingModel)) {
                    mAdvertData.mProperties.add(pricing);
                }
                else {
                    YoLog.w(Constant.getLogTag(), "Discarding invalid Pricing property");
                }
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Pricing property");
            }
        }


        /**
         * Each UniversalAdId becomes its own property, carrying the registry from its start tag;
         * empty ones are dropped.
         */
        private void parseOnEndUniversalAdId() {

            if (!TextUtils.isEmpty(getCharacters())) {
                mCreativeData.mUniversalAdIds.add(
                        new VASTProperty("UniversalAdId", getCharacters(), "idRegistry", mCreativeData.mUniversalAdIdRegistry));
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty UniversalAdId URL");
            }
        }


        /**
         * The fallback image is built from its width and height properties, alt text and static
         * resource. Clearing it afterwards empties the property list, so later StaticResource and
         * AltText elements route to the icon or creative again.
         */
        private void parseOnEndIconClickFallbackImage() {

            final IconClickFallbackImage fallbackImage = new IconClickFallbackImage(mIconClickFallbackImageData.mProperties,
                                                             mIconClickFallbackImageData.mAltText,
                                                             mIconClickFallbackImageData.mResource);
            if (fallbackImage.isValid()) {
                mIconData.mClickFallbackImages.add(fallbackImage);
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding invalid IconClickFallbackImage");
            }

            mIconClickFallbackImageData.clear();
        }


        /**
         * Each MediaFile overwrites the asset URI, so when a creative lists several media files,
         * the last one's text is kept.
         */
        private void parseOnEndMediaFile() {

            mCreativeData.mCurrentAssetUri = getCharacters();
        }


        /**
         * Stores the interactive creative source for parseOnEndLinear; as with media files, the
         * last one wins.
         */
        private void parseOnEndInteractiveCreativeFile() {

            mCreativeData.mICSource = getCharacters();
        }


        /**
         * The title is stored even when empty. An advert is marked as filler only when the trimmed
         * title is exactly "filler"; "Filler" does not match.
         */
        private void parseOnEndAdTitle() {

            final String characters = getCharacters();
            mAdvertData.mProperties.add(new VASTProperty("AdTitle", characters));

            // is this a filler advert?
            if ("filler".equals(characters)) {
                mAdvertData.mFiller = true;
            }
        }


        /**
         * All Error URLs met outside extensions while the advert is open are merged into one
         * TrackingReport named after the element; empty text is logged and skipped.
         */
        private void parseOnEndError(String localName) {

            if (!TextUtils.isEmpty(getCharacters())) {
                if (mAdvertData.mErrors == null) {
                    mAdvertData.mErrors = new TrackingReport(localName, getCharacters());
                }
                else {
                    mAdvertData.mErrors.addTrackingUrl(getCharacters());
                }
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Error");
            }
        }


        /**
         * Impression URLs are merged the same way into one report per advert.
         */
        private void parseOnEndImpression(String localName) {

            if (!TextUtils.isEmpty(getCharacters())) {
                if (mAdvertData.mImpressions == null) {
                    mAdvertData.mImpressions = new TrackingReport(localName, getCharacters());
                }
                else {
                    mAdvertData.mImpressions.addTrackingUrl(getCharacters());
                }
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty Impression");
            }
        }


        /**
         * Viewable, NotViewable and ViewUndetermined each get their own report keyed by element
         * name, so repeated elements of one kind append to that kind's report.
         */
        private void parseOnEndViewableImpression(String localName) {

            if (!TextUtils.isEmpty(getCharacters())) {
                TrackingReport report = mAdvertData.mViewableImpressions.get(localName);
                if (report == null) {
                    report = new TrackingReport(localName, getCharacters());
                    mAdvertData.mViewableImpressions.put(localName, report);
                }
                else {
                    report.addTrackingUrl(getCharacters());
                }
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty ViewableImpression URL");
            }
        }


        /**
         * The same fallback-image, icon, creative order as at the start tag decides the target. A
         * valid resource is stored and returns early; an invalid one in any branch falls through
         * to the warning. Inside a fallback image a later static resource replaces the earlier
         * one, while icons and creatives collect a list.
         */
        private void parseOnEndStaticResource() {

            if (!mIconClickFallbackImageData.mProperties.isEmpty()) {
                final Resource staticResource = new Resource(getCharacters(),
                                                             mIconClickFallbackImageData.mStaticResourceCreativeType);
                if (staticResource.isValid()) {
                    mIconClickFallbackImageData.mResource = staticResource;
                    return;
                }
            } else if (!mIconData.mProperties.isEmpty()) {
                final Resource staticResource = new Resource(getCharacters(),
                                                             mIconData.mStaticResourceCreativeType);
                if (staticResource.isValid()) {
                    mIconData.mResources.add(staticResource);
                    return;
                }
            } else {
                final Resource staticResource = new Resource(getCharacters(),
                                                             mCreativeData.mStaticResourceCreativeType);
                if (staticResource.isValid()) {
                    mCreativeData.mNonlinearResources.add(staticResource);
                    return;
                }
            }
            YoLog.w(Constant.getLogTag(), "Discarding invalid StaticResource");
        }


        /**
         * HTML resources are added without a validity check, using the encoded flag set by the
         * start tag for the same target.
         */
        private void parseOnEndHtmlResource() {

            if (!mIconData.mProperties.isEmpty()) {
                mIconData.mResources.add(new Resource(getCharacters(), mIconData.mHTMLResourceEncoded));
            } else {
                mCreativeData.mNonlinearResources.add(new Resource(getCharacters(), mCreativeData.mHTMLResourceEncoded));
            }
        }


        /**
         * IFrame resources are added the same way, without an encoding flag or validity check.
         */
        private void parseOnEndIFrameResource() {

            if (!mIconData.mProperties.isEmpty()) {
                mIconData.mResources.add(new Resource(getCharacters()));
            } else {
                mCreativeData.mNonlinearResources.add(new Resource(getCharacters()));
            }
        }


        /**
         * Looks up the report by the full event key. A new progress key such as "progress-10%"
         * gets a report named just "progress" but is stored under the full key, so each offset
         * keeps a separate report; other events are named by their key. An existing report gains
         * the URL.
         */
        private void parseMapForOnEndTracking(Map<String,TrackingReport> map) {

            TrackingReport report = map.get(mCreativeData.mTrackingEvent);
            if (report == null) {

                if (mCreativeData.mTrackingEvent.contains("progress")) {
                    report = new TrackingReport("progress", getCharacters());
                }
                else {
                    report = new TrackingReport(mCreativeData.mTrackingEvent, getCharacters());
                }

                map.put(mCreativeData.mTrackingEvent, report);
            }
            else {
                report.addTrackingUrl(getCharacters());
            }
        }


        /**
         * All interactive tracking events of the creative share one report, named after the first
         * such event; later ones append their URL to it whatever their event name.
         */
        private void parseOnEndInteractiveTracking() {

            if (mCreativeData.mInteractiveTracking == null) {
                mCreativeData.mInteractiveTracking = new TrackingReport(mCreativeData.mTrackingEvent, getCharacters());
            }
            else {
                mCreativeData.mInteractiveTracking.addTrackingUrl(getCharacters());
            }
        }


        /**
         * The text must be non-empty and accepted by java.net.URL, which needs a scheme the
         * runtime has a handler for, such as http or https; relative URLs are rejected. The event
         * is then routed in this order: verification events whatever the creative type, linear
         * events including any progress key, linear interactive events, companion events, then
         * non-linear events. An event matching none of these is dropped without a log.
         */
        private void parseOnEndTracking() {

            // add the tracking event to the appropriate map
            if (!TextUtils.isEmpty(getCharacters())) {

                try {
                    new URL(getCharacters());
                }
                catch (MalformedURLException e) {
                    YoLog.w(Constant.getLogTag(), "Discarding invalid tracking URL " + getCharacters());
                    return;
                }

                Map<String,TrackingReport> map = null;

                if (TrackingReport.isValidVerificationEvent(mCreativeData.mTrackingEvent)) {
                    map = mAdvertData.mVerificationEvents;
                }
                else if (mAdvertData.mCurrentCreativeType == CreativeType.LINEAR &&
                        (TrackingReport.isValidLinearEvent(mCreativeData.mTrackingEvent) ||
                                mCreativeData.mTrackingEvent.startsWith("progress"))) {
                    map = mCreativeData.mTrackingMap;
                }
                else if (mAdvertData.mCurrentCreativeType == CreativeType.LINEAR &&
                         TrackingReport.isValidInteractiveEvent(mCreativeData.mTrackingEvent)) {
                    parseOnEndInteractiveTracking();
                }
                else if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION &&
                        TrackingReport.isValidCompanionEvent(mCreativeData.mTrackingEvent)) {
                    map = mCreativeData.mTrackingMap;
                }
                else if (mAdvertData.mCurrentCreativeType == CreativeType.NONLINEAR &&
                        TrackingReport.isValidNonLinearEvent(mCreativeData.mTrackingEvent)) {
                    // Non-linear tracking goes to the NonLinearAds accumulator, which outlives
                    // individual NonLinear elements and is wrapped into NonLinearAds at its end
                    // tag.
                    map = mNonLinearAdsData.mTrackingMap;
                }

                if (map != null) {
                    parseMapForOnEndTracking(map);
                }
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding empty tracking URL");
            }
        }


        /**
         * The AdVerification reads vendor, events, resources and parameters from the advert
         * accumulator. The reset assigns fresh collections, so the built verification keeps its
         * own and the next Verification starts empty. The vendor is not reset here; the next
         * Verification start tag overwrites it.
         */
        private void parseOnEndVerification() {

            final AdVerification verification = new AdVerification(mAdvertData);
            if (verification.isValid()) {
                mAdvertData.mAdVerifications.add(verification);
            }
            else {
                YoLog.w(Constant.getLogTag(), "Discarding invalid AdVerification");
            }

            // reset verification data
            mAdvertData.mVerificationEvents = new HashMap<>();
            mAdvertData.mVerificationResources = new ArrayList<>();
            mAdvertData.mVerificationParameters = null;
        }


        /**
         * A JavaScript resource is recorded only when both apiFramework and browserOptional were
         * present on its start tag; empty values count as present. The attributes are cleared
         * afterwards in every case.
         */
        private void parseOnEndJavaScriptResource() {

            if (mAdvertData.mVerificationApiFramework != null && mAdvertData.mVerificationBrowserOptional != null) {

                final VASTProperty resource = new VASTProperty("JavaScriptResource",
                                                               getCharacters(),
                                                               "apiFramework",
                                                               mAdvertData.mVerificationApiFramework);
                resource.addAttribute("browserOptional", mAdvertData.mVerificationBrowserOptional);
                mAdvertData.mVerificationResources.add(resource);
            }

            mAdvertData.mVerificationApiFramework = null;
            mAdvertData.mVerificationBrowserOptional = null;
        }


        /**
         * Executable resources follow the same rule and need apiFramework and type.
         */
        private void parseOnEndExecutableResource() {

            if (mAdvertData.mVerificationApiFramework != null  && mAdvertData.mVerificationResourceType != null) {

                final VASTProperty resource = new VASTProperty("ExecutableResource",
                                                               getCharacters(),
                                                               "apiFramework",
                                                               mAdvertData.mVerificationApiFramework);
                resource.addAttribute("type", mAdvertData.mVerificationResourceType);
                mAdvertData.mVerificationResources.add(resource);
            }

            mAdvertData.mVerificationApiFramework = null;
            mAdvertData.mVerificationResourceType = null;
        }


        /**
         * The stack holds the Extensions root, then the mirrored Extension, then any open nested
         * elements. At size 2 the ending tag closes the mirrored Extension: it is attached to the
         * root and mirroring stops. Above 2, the top node is attached to its parent only if its
         * name matches the ending tag. For <Extension><A><B/></A></Extension>, </B> moves B under
         * A, </A> moves A under Extension, and </Extension> moves Extension under the root.
         */
        private void parseAdvertExtensionsForOnEndDefault(String localName) {

            final int stackSize = mAdvertData.mExtensionStack.size();
            if (stackSize == 2) {
                // the top-level extension has ended, attach it to its parent
                pop(true, true);
                mProcessingAdvertExtensions = false;
            }
            else if (stackSize > 0) {
                // finished an extension element, update the node pointer
                final XmlNode node = mAdvertData.mExtensionStack.get(stackSize - 1);
                if (localName.equals(node.getName())) {
                    pop(true, true);
                }
            }
        }


        /**
         * Mirrors the advert version for creative extensions. It uses the companion or regular
         * stack chosen by the current creative type, with the CreativeExtensions root at the
         * bottom.
         */
        private void parseCreativeExtensionsForOnEndDefault(String localName) {

            List<XmlNode> lastStack;

            if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION) {
                lastStack = mCreativeData.mCompanionExtensionStack;
            }
            else {
                lastStack = mCreativeData.mExtensionStack;
            }

            final int stackSize = lastStack.size();
            if (stackSize == 2) {
                // the top-level extension has ended, attach it to its parent
                pop(false, true);
                mProcessingCreativeExtensions = false;
            }
            else if (stackSize > 0) {
                // finished an extension element, update the node pointer
                final XmlNode node = lastStack.get(stackSize - 1);
                if (localName.equals(node.getName())) {
                    pop(false, true);
                }
            }
        }


        private void parseOnEndExtensionElement(String localName) {

            if (mProcessingAdvertExtensions) {
                parseAdvertExtensionsForOnEndDefault(localName);
            }
            else {
                parseCreativeExtensionsForOnEndDefault(localName);
            }
        }


        /**
         * While mirroring, end tags only maintain the extension stack and clear the text.
         * Otherwise the name is dispatched through four switches; no name appears in more than
         * one, so each end tag runs at most one handler. Handlers read text through getCharacters
         * before the reset at the bottom.
         */
        void onEndElement(String localName) {

            // extension nodes need other processing
            if (mProcessingAdvertExtensions || mProcessingCreativeExtensions) {
                parseOnEndExtensionElement(localName);
                mCharacters = null;
                return;
            }

            // start with any VMAP types
            switch (localName) {
                case "vmap:AdBreak":
                    parseOnEndVmapAdBreak();
                    break;

                case "vmap:Tracking":
                    parseOnEndVmapTracking();
                    break;

                default:
                    // nop
            }

            switch (localName) {

                case "Ad":
                    parseOnEndAd();
                    break;

                case "AdSystem":
                    // The version attribute from the AdSystem start tag is attached to the text
                    // value.
                    mAdvertData.mProperties.add(new VASTProperty("AdSystem", getCharacters(), "version",
                                                                 mAdvertData.mAdSystemVersion));
                    break;

                case "AdTitle":
                    parseOnEndAdTitle();
                    break;

                case "Advertiser":
                    mAdvertData.mProperties.add(new VASTProperty("Advertiser", getCharacters(), "id",
                                                                 mAdvertData.mAdvertiserId));
                    break;

                case "Category":
                    mAdvertData.mProperties.add(new VASTProperty("Category", getCharacters(), "authority",
                                                                 mAdvertData.mCategoryAuthority));
                    break;

                case "Description":
                    mAdvertData.mProperties.add(new VASTProperty("Description", getCharacters()));
                    break;

                case "Error":
                    parseOnEndError(localName);
                    break;

                case "Impression":
                    parseOnEndImpression(localName);
                    break;

                case "Pricing":
                    parseOnEndPricing();
                    break;

                case "UniversalAdId":
                    parseOnEndUniversalAdId();
                    break;

                case "AdServingId":
                    mAdvertData.mProperties.add(new VASTProperty("AdServingId", getCharacters()));
                    break;

                case "Survey":
                    mAdvertData.mProperties.add(new VASTProperty("Survey", getCharacters(),
                                                                 "type", mAdvertData.mSurveyType));
                    break;

                case "Viewable":
                case "NotViewable":
                case "ViewUndetermined":
                    parseOnEndViewableImpression(localName);
                    break;

                case "Creative":
                    parseOnEndCreative();
                    break;

                default:
                    // nop
            }

            switch (localName) {

                // Stored as the raw trimmed string; nothing converts it to milliseconds here.
                case "Duration":
                    mCreativeData.mDuration = getCharacters();
                    break;

                // NonLinearAds gathers the valid NonLinear creatives and the tracking map they
                // share; the reset gives the next NonLinearAds fresh collections.
                case "NonLinearAds":
                    mAdvertData.mNonLinearAds = new NonLinearAds(mNonLinearAdsData.mTrackingMap,
                                                                 mNonLinearAdsData.mNonLinearCreatives);
                    mNonLinearAdsData.clear();
                    break;

                case "CompanionAds":
                    mAdvertData.mCompanionAds = new CompanionAds(mCompanionAdsData.mRequired,
                                                                 mCompanionAdsData.mCompanions);
                    mCompanionAdsData.clear();
                    break;

                case "MediaFile":
                    parseOnEndMediaFile();
                    break;

                case "InteractiveCreativeFile":
                    parseOnEndInteractiveCreativeFile();
                    break;

                // Relies on the property created at the AdParameters start tag.
                case "AdParameters":
                    mCreativeData.mAdParameters.setValue(getCharacters());
                    break;

                case "Tracking":
                    parseOnEndTracking();
                    break;

                case "IconClickThrough":
                    mIconData.mClickThroughUrl = getCharacters();
                    break;

                case "IconViewTracking":
                    parseOnEndIconViewTracking();
                    break;

                case "IconClickTracking":
                    parseOnEndIconClickTracking();
                    break;

                case "Icon":
                    parseOnEndIcon();
                    break;

                // Alt text goes to the fallback image while one is open, otherwise to the
                // creative; icons have no alt text slot here.
                case "AltText":
                    if (!mIconClickFallbackImageData.mProperties.isEmpty()) {
                        mIconClickFallbackImageData.mAltText = getCharacters();
                    } else {
                        mCreativeData.mAltText = getCharacters();
                    }
                    break;

                // All three click-through variants share one field; whichever of the Linear,
                // NonLinear or Companion end handlers runs next consumes it.
                case "NonLinearClickThrough":
                case "CompanionClickThrough":
                case "ClickThrough":
                    mCreativeData.mClickThroughUrl = getCharacters();
                    break;

                case "IconClickFallbackImage":
                    parseOnEndIconClickFallbackImage();
                    break;

                case "CustomClick":
                    parseOnEndCustomClick();
                    break;

                case "NonLinear":
                    parseOnEndNonLinear();
                    break;

                case "Companion":
                    parseOnEndCompanion();
                    break;

                default:
                    // nop
            }

            switch (localName) {

                case "CompanionClickTracking":
                    parseOnEndCompanionClickTracking();
                    break;

                case "NonLinearClickTracking":
                    parseOnEndNonLinearClickTracking();
                    break;

                case "ClickTracking":
                    parseOnEndClickTracking();
                    break;

                case "StaticResource":
                    parseOnEndStaticResource();
                    break;

                case "HTMLResource":
                    parseOnEndHtmlResource();
                    break;

                case "IFrameResource":
                    parseOnEndIFrameResource();
                    break;

                case "JavaScriptResource":
                    parseOnEndJavaScriptResource();
                    break;

                case "ExecutableResource":
                    parseOnEndExecutableResource();
                    break;

                case "Verification":
                    parseOnEndVerification();
                    break;

                case "Linear":
                    parseOnEndLinear();
                    break;

                // Stores the root Extensions node as the advert's extensions; mirrored Extension
                // children were attached to it as they ended.
                case "Extensions":
                    pop(true, false);
                    break;

                case "CreativeExtensions":
                    pop(false, false);
                    break;

                case "VerificationParameters":
                    mAdvertData.mVerificationParameters = getCharacters();
                    break;

                default:
                    // nop
            }

            // Resetting here stops this element's text from being read by its parent's end tag; an
            // element with no text of its own then reads as an empty string.
            mCharacters = null;
        }


        /**
         * Removes the top node of the chosen stack. With addAsChild it is attached to the node now
         * on top. Without it, the node is a root and is stored as the advert extensions, or as the
         * companion or regular creative extensions according to the current creative type. Callers
         * need at least one node on the stack, and two when addAsChild is true, or the list access
         * throws.
         */
        private void pop(boolean advertExtension, boolean addAsChild) {

            List<XmlNode> lastStack;

            if (advertExtension) {
                lastStack = mAdvertData.mExtensionStack;
            } else {
                if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION) {
                    lastStack = mCreativeData.mCompanionExtensionStack;
                }
                else {
                    lastStack = mCreativeData.mExtensionStack;
                }
            }

            final int ptr = lastStack.size() - 1;
            final XmlNode lastNode = lastStack.get(ptr);

            lastStack.remove(ptr);
            if (addAsChild) {
                lastStack.get(ptr - 1).addChild(lastNode);
            } else if (advertExtension) {
                mAdvertData.mExtensions = lastNode;
            }
            else {
                if (mAdvertData.mCurrentCreativeType == CreativeType.COMPANION) {
                    mCreativeData.mCompanionExtensions = lastNode;
                }
                else {
                    mCreativeData.mExtensions = lastNode;
                }
            }
        }


        /**
         * Trims surrounding whitespace, so a value padded with spaces or line breaks comes back
         * without them.
         */
        private String getCharacters() {
            // elements without text content produce no text event
            return this.mCharacters == null ? "" : this.mCharacters.trim();
        }


        /**
         * A missing attribute passes null to the Version constructor. An IllegalArgumentException
         * from that constructor gives false; any other exception propagates. Otherwise the version
         * is accepted when it compares equal to or above the minimum.
         */
        private static boolean checkValidVersion(String version) {

            boolean isValid = false;

            try {
                final Version inVersion = new Version(version);
                isValid = inVersion.compareTo(mMinVASTVersion) >= 0;
            } catch (IllegalArgumentException e) {
                // just allow to return false
            }

            return isValid;
        }


        /**
         * Missing or empty attributes are skipped. NonLinear, Companion and
         * InteractiveCreativeFile attributes all land in this one creative list, which the
         * per-creative clear empties after each Linear, NonLinear or Companion.
         */
        private void populateCreativeProperty(
                HashMap<String,String> attributes,
                String property) {

            final String value = attributes.get(property);
            if (!TextUtils.isEmpty(value)) {
                mCreativeData.mProperties.add(new VASTProperty(property, value));
            }
        }


        private void populateNonLinearProperty(
                HashMap<String,String> attributes,
                String property) {

            populateCreativeProperty(attributes, property);
        }


        /**
         * Records up to nine properties, one for each attribute present, in this fixed order.
         */
        private void populateNonLinearPropertyList(
                HashMap<String,String> attributes) {

            populateNonLinearProperty(attributes, "id");
            populateNonLinearProperty(attributes, "width");
            populateNonLinearProperty(attributes, "height");
            populateNonLinearProperty(attributes, "expandedWidth");
            populateNonLinearProperty(attributes, "expandedHeight");
            populateNonLinearProperty(attributes, "scalable");
            populateNonLinearProperty(attributes, "maintainAspectRatio");
            populateNonLinearProperty(attributes, "apiFramework");
            populateNonLinearProperty(attributes, "minSuggestedDuration");
        }


        /**
         * A non-empty icon list is also how StaticResource, HTMLResource and IFrameResource detect
         * that an Icon is open.
         */
        private void populateIconProperty(
                HashMap<String,String> attributes,
                String property) {

            final String value = attributes.get(property);
            if (!TextUtils.isEmpty(value)) {
                mIconData.mProperties.add(new VASTProperty(property, value));
            }
        }


        /**
         * Records up to nine icon attributes, in this fixed order.
         */
        private void populateIconPropertyList(
                HashMap<String,String> attributes) {

            populateIconProperty(attributes, "width");
            populateIconProperty(attributes, "height");
            populateIconProperty(attributes, "program");
            populateIconProperty(attributes, "xPosition");
            populateIconProperty(attributes, "yPosition");
            populateIconProperty(attributes, "offset");
            populateIconProperty(attributes, "duration");
            populateIconProperty(attributes, "apiFramework");
            populateIconProperty(attributes, "pxratio");
        }


        private void populateCompanionProperty(
                HashMap<String,String> attributes,
                String property) {

            populateCreativeProperty(attributes, property);
        }


        /**
         * Records up to eleven companion attributes, in this fixed order.
         */
        private void populateCompanionPropertyList(
                HashMap<String,String> attributes) {

            populateCompanionProperty(attributes, "id");
            populateCompanionProperty(attributes, "width");
            populateCompanionProperty(attributes, "height");
            populateCompanionProperty(attributes, "assetWidth");
            populateCompanionProperty(attributes, "assetHeight");
            populateCompanionProperty(attributes, "expandedWidth");
            populateCompanionProperty(attributes, "expandedHeight");
            populateCompanionProperty(attributes, "apiFramework");
            populateCompanionProperty(attributes, "adSlotId");
            populateCompanionProperty(attributes, "pxratio");
            populateCompanionProperty(attributes, "renderingMode");
        }


        private void populateInteractiveCreativeProperty(
                HashMap<String,String> attributes,
                String property) {

            populateCreativeProperty(attributes, property);
        }


        private void populateInteractiveCreativePropertyList(
                HashMap<String,String> attributes) {

            populateInteractiveCreativeProperty(attributes, "apiFramework");
            populateInteractiveCreativeProperty(attributes, "type");

            // variableDuration missing from spec is false
            if (TextUtils.isEmpty(attributes.get("variableDuration"))) {
                // An empty value is treated like a missing one and becomes "false".
                mCreativeData.mProperties.add(new VASTProperty("variableDuration", "false"));
            }
            else {
                populateInteractiveCreativeProperty(attributes, "variableDuration");
            }
        }


        private void populateIconClickFallbackImageProperty(
                HashMap<String,String> attributes,
                String property) {

            final String value = attributes.get(property);
            if (!TextUtils.isEmpty(value)) {
                mIconClickFallbackImageData.mProperties.add(new VASTProperty(property, value));
            }
        }


        /**
         * Marks the start of a fallback image: its non-empty list routes StaticResource and
         * AltText to it until parseOnEndIconClickFallbackImage clears it.
         */
        private void populateIconClickFallbackImagePropertyList(
                HashMap<String,String> attributes) {

            populateIconClickFallbackImageProperty(attributes, "width");
            populateIconClickFallbackImageProperty(attributes, "height");
        }

    }


    /**
     * AdvertData.clear sets NONE after each advert. Before the first advert ends, the field is
     * still null, which is unequal to every constant.
     */
    private enum CreativeType {
        NONE,
        COMPANION,
        LINEAR,
        NONLINEAR
    }


    /**
     * Filled from velnodex:Stream attributes and exposed through getStreamData. The duration is in
     * milliseconds, and the start and end dates stay null unless both PDT values parsed and were
     * in order.
     */
    public static class StreamData {

        String mSessionIdentifier;
        int    mDuration;

        String   mHostNode;
        String   mHostSuffix;

        Date     mPdtInitial;
        Date     mPdtStart;
        Date     mPdtEnd;

        public String getSessionIdentifier() {
            return mSessionIdentifier;
        }

        public int getDuration() {
            return mDuration;
        }

        public Date getPdtInitial() {
            return mPdtInitial;
        }

        public Date getPdtStart() {
            return mPdtStart;
        }

        public Date getPdtEnd() {
            return mPdtEnd;
        }

        public String getHostNode() {
            return mHostNode;
        }

        public String getHostSuffix() {
            return mHostSuffix;
        }
    }


    /**
     * Accumulates one vmap:AdBreak with its velnodex:AdBreak attributes, tracking URLs and valid
     * adverts until parseOnEndVmapAdBreak builds the AdBreak.
     */
    private static class AdbreakData {

        private List<Advert> mAdverts = new ArrayList<>();

        private Map<String,TrackingReport> mTimelineTrackingMap = new HashMap<>();

        private String mTrackingEvent;

        private long   mStart;
        private long   mEarlyReturn;
        private int    mDuration;
        private String mPosition;
        private String mBreakType;      // vmap ad break only
        private String mIdentifier;

        /**
         * Turns a relative offset into an absolute time using the current start; with mStart at
         * 60000 and an offset of 15000, the result is 75000.
         */
        void setRelativeEarlyReturn(final int earlyReturnMillis) {
            mEarlyReturn = mStart + earlyReturnMillis;
        }


        /**
         * Fresh collections leave the previous break's adverts and tracking map intact; all
         * scalars return to 0 or null.
         */
        void clear() {

            mAdverts = new ArrayList<>();
            mTimelineTrackingMap = new HashMap<>();
            mTrackingEvent = null;
            mStart = 0;
            mDuration = 0;
            mPosition = null;
            mBreakType = null;
            mIdentifier = null;
            mEarlyReturn = 0;
        }
    }


    /**
     * Collects everything for one Ad element and is passed whole to the Advert and AdVerification
     * constructors; the private fields are working state for the handler.
     */
    static class AdvertData {

        List<VASTProperty>   mProperties = new ArrayList<>();

        int     mSequence;
        String  mAdType;

        /**
         * Holds the Extensions root and the open mirrored nodes; it is empty outside Extensions.
         */
        private List<XmlNode> mExtensionStack = new ArrayList<>();
        XmlNode mExtensions;

        LinearCreative mLinearCreative;

        private String mAdSystemVersion;
        private String mAdvertiserId;
        private String mCategoryAuthority;
        private String mPricingModel;
        private String mPricingCurrency;
        /**
         * Decides how tracking events and creative extensions are routed; set by the Linear,
         * NonLinearAds and CompanionAds start tags.
         */
        private CreativeType mCurrentCreativeType;
        private String mSurveyType;

        Map<String,TrackingReport> mViewableImpressions = new HashMap<>();

        TrackingReport mImpressions;
        TrackingReport mErrors;

        NonLinearAds mNonLinearAds;
        CompanionAds mCompanionAds;

        boolean         mFiller;
        /**
         * True when the enclosing break is not linear; set in parseOnStartAd.
         */
        boolean         mNonLinear;

        String mId;

        // verification-related properties
        List<AdVerification> mAdVerifications = new ArrayList<>();
        String mVerificationVendor;
        Map<String,TrackingReport> mVerificationEvents = new HashMap<>();
        List<VASTProperty> mVerificationResources = new ArrayList<>();
        String mVerificationParameters;
        private String mVerificationApiFramework;
        private String mVerificationBrowserOptional; // javascript resource
        private String mVerificationResourceType;    // executable resource

        // top-level AdWrapper for the advert
        AdvertWrapper mTopLevelWrapper;


        /**
         * Resets every field after an advert ends, using fresh collections so the built Advert
         * keeps the old ones.
         */
        void clear() {

            mCurrentCreativeType = CreativeType.NONE;
            mLinearCreative = null;
            mNonLinearAds = null;
            mCompanionAds = null;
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
            mFiller = false;
            mNonLinear = false;
            mTopLevelWrapper = null;
        }
    }


    /**
     * Collects the NonLinear creatives and shared tracking events of one NonLinearAds element.
     */
    private static class NonLinearAdsData {

        private List<NonLinearCreative> mNonLinearCreatives = new ArrayList<>();

        private Map<String,TrackingReport> mTrackingMap = new HashMap<>();


        void clear() {

            mNonLinearCreatives = new ArrayList<>();
            mTrackingMap = new HashMap<>();
        }
    }


    /**
     * The creative data accumulator. Used for linear, nonlinear, and companion
     * creatives.
     */
    static class CreativeData {

        /**
         * Creative-level identity fields; only clearAll resets them.
         */
        String mAdvertId;
        String mId;
        int mSequence;

        List<VASTProperty> mUniversalAdIds = new ArrayList<>();
        private String mUniversalAdIdRegistry;

        private List<XmlNode> mExtensionStack = new ArrayList<>();
        XmlNode mExtensions;

        String mDuration;
        String mCurrentAssetUri;

        /**
         * Set by the ClickThrough, NonLinearClickThrough or CompanionClickThrough text.
         */
        private String mClickThroughUrl;

        // for clickthrough handling
        private List<String> mClickThroughTrackings = new ArrayList<>();
        private List<String> mClickThroughCustoms = new ArrayList<>();

        Map<String,TrackingReport> mTrackingMap = new HashMap<>();
        String mSkipOffset;     // linear

        List<IndustryIcon> mIcons = new ArrayList<>();

        /**
         * Static, HTML and IFrame resources for the current NonLinear or Companion.
         */
        private List<Resource> mNonlinearResources = new ArrayList<>();
        XmlNode mCompanionExtensions;

        private String mStaticResourceCreativeType;
        private boolean mHTMLResourceEncoded;

        // these are internal for parsing
        private List<XmlNode> mCompanionExtensionStack = new ArrayList<>();

        VASTProperty mAdParameters;
        /**
         * Source from the InteractiveCreativeFile text.
         */
        private String mICSource;
        /**
         * Event key of the open Tracking element, with an offset suffix for progress events.
         */
        private String mTrackingEvent;
        /**
         * Single report that collects every interactive tracking URL of the creative.
         */
        TrackingReport mInteractiveTracking;
        List<VASTProperty> mProperties = new ArrayList<>();
        String mAltText;


        /**
         * Called at the end of each Creative; resets the identity fields and then everything clear
         * resets.
         */
        void clearAll() {

            mAdvertId = null;
            mId = null;
            mSequence = 0;
            mUniversalAdIds = new ArrayList<>();
            mUniversalAdIdRegistry = null;
            mExtensionStack = new ArrayList<>();
            mExtensions = null;
            clear();
        }


        /**
         * Called after each Linear, NonLinear and Companion. It keeps the identity fields and
         * UniversalAdIds, so several creatives inside one Creative element share them, and it
         * empties the companion extension stack but not the regular one.
         */
        void clear() {

            mClickThroughUrl = null;
            mClickThroughTrackings = new ArrayList<>();
            mClickThroughCustoms = new ArrayList<>();
            mNonlinearResources = new ArrayList<>();
            mDuration = null;
            mTrackingMap = new HashMap<>();
            mInteractiveTracking = null;
            mIcons = new ArrayList<>();
            mCurrentAssetUri = null;
            mSkipOffset = null;
            mAdParameters = null;
            mStaticResourceCreativeType = null;
            mTrackingEvent = null;
            mHTMLResourceEncoded = false;
            mAltText = null;
            mCompanionExtensionStack = new ArrayList<>();
            mCompanionExtensions = null;
            mICSource = null;
            mProperties = new ArrayList<>();
        }
    }


    /**
     * Collects the Companion creatives and the required attribute of one CompanionAds element.
     */
    private static class CompanionAdsData {

        private List<CompanionCreative> mCompanions = new ArrayList<>();
        private String mRequired;


        void clear() {

            mRequired = null;
            mCompanions = new ArrayList<>();
        }
    }


    /**
     * Accumulates one Icon; its property list doubles as the marker that an Icon is open.
     */
    private static class IconData {

        private List<Resource> mResources = new ArrayList<>();

        private List<VASTProperty> mProperties = new ArrayList<>();

        private String mClickThroughUrl;

        private List<String> mClickTrackings = new ArrayList<>();
        private List<IconClickFallbackImage> mClickFallbackImages = new ArrayList<>();

        private List<String> mViewTrackings = new ArrayList<>();

        private String mStaticResourceCreativeType;
        private boolean mHTMLResourceEncoded;


        void clear() {

            mProperties = new ArrayList<>();
            mResources = new ArrayList<>();
            mClickThroughUrl = null;
            mStaticResourceCreativeType = null;
            mClickTrackings = new ArrayList<>();
            mClickFallbackImages = new ArrayList<>();
            mViewTrackings = new ArrayList<>();
            mHTMLResourceEncoded = false;
        }
    }


    /**
     * Accumulates one IconClickFallbackImage, keeping a single resource rather than a list.
     */
    private static class IconClickFallbackImageData {

        private List<VASTProperty> mProperties = new ArrayList<>();

        private Resource mResource = null;

        private String mStaticResourceCreativeType;

        private String mAltText;


        void clear() {

            mProperties = new ArrayList<>();
            mResource = null;
            mStaticResourceCreativeType = null;
            mAltText = null;
        }
    }
}
