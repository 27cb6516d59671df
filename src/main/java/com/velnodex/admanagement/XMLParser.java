/*
 * Turns a VMAP document whose ad breaks carry VAST ads into an AnalyticPayload holding linear,
 * non-linear and display ad breaks, stream data and early-return actions. parse runs an
 * XmlPullParser over the bytes and hands each start tag, end tag and text event to an
 * AnalyticHandler. The handler fills reusable holders for stream, ad break, advert, creative and
 * icon data, and builds model objects when the matching end tags arrive: icons and creatives into
 * the advert, adverts into the ad break, and ad breaks into per-type lists. Extension subtrees are
 * captured as XmlNode trees through stacks, and flags switch the handler into a mode that only
 * tracks nesting. Failures are added to the broker's parsing error list, and parse then returns
 * null.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class XMLParser
{
    /**
     * The lowest VAST version accepted. checkValidVersion compares the VAST element's version
     * attribute against it, and a lower or unparsable version stops the whole parse.
     */
    private static final Version   mMinVASTVersion = new Version("4.2");
    /**
     * Captures what follows "yo", any character, "p", any character and "si=", up to the next '&'
     * or the end of the string. For example, the suffix "a=1&yo.p.si=abc&b=2" yields "abc" as the
     * session identifier.
     */
    private static final Pattern   YOPSI_PATTERN   = Pattern.compile("yo.p.si=([^&]+)");

    private XMLParser()
    {
        // Hide constructor as this will avoid instantiation.
    }

    /**
     * Same as the three-argument parse with normalisation switched on, so linear ad breaks are
     * passed to the broker's alignAdBreak as they close.
     */
    public static AnalyticPayload parse(byte[] xmlDocument, final AnalyticBroker broker)
    {
        return parse(xmlDocument, true, broker);
    }

    /**
     * Returns a payload only when a vmap:VMAP element was seen and no VAST element failed the
     * version check. Otherwise it returns null after logging, and for a missing VMAP or malformed
     * XML it also adds an error to broker.getParsingErrorsList(). Only XmlPullParserException and
     * IOException are caught, so a runtime exception thrown inside the handler reaches the caller.
     */
    public static AnalyticPayload parse(byte[] xmlDocument, boolean normaliseAds,
                                        final AnalyticBroker broker)
    {
        try
        {
            ByteArrayInputStream is = new ByteArrayInputStream(xmlDocument);
            // Namespace processing is left at the factory default, which is off. getName and
            // getAttributeName therefore return prefixed names such as "vmap:AdBreak", which is
            // what the handler's switch cases expect.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // The parser is told to decode the bytes as UTF-8 instead of detecting the encoding
            // itself.
            parser.setInput(is, "UTF-8");
            int eventType;

            // create a VMAP AnalyticHandler
            AnalyticHandler handler = new AnalyticHandler(broker, normaliseAds);
            // One map is reused for every start tag and is cleared as soon as the handler returns.
            // A callee that needs the attribute values later must hold its own copy, not this map.
            HashMap<String, String> attributes = new HashMap<>(3);

            // loop until the end of the document, or until the VAST is found to be invalid
            eventType = parser.getEventType();
            // Checking mIsValidVAST before each event lets the handler abort the parse. Once a
            // VAST element fails the version check, no further events are delivered and the rest
            // of the document is ignored.
            while (handler.mIsValidVAST && eventType != XmlPullParser.END_DOCUMENT)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // fill the current attributes' map
                        for (int i = 0; i < parser.getAttributeCount(); i++)
                        {
                            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                        }
                        // call the handler start element callback
                        handler.onStartElement(parser.getName(), attributes);
                        // reset attributes map
                        attributes.clear();
                        break;
                    case XmlPullParser.END_TAG:
                        // call the handler end element callback
                        handler.onEndElement(parser.getName());
                        break;
                    case XmlPullParser.TEXT:
                        // call the handler text data callback
                        handler.onTextData(parser.getText());
                        break;
                    default:
                        break;
                }
                // Whitespace between tags also arrives as TEXT events. These overwrite the
                // handler's current text, and getCharacters copes with them by trimming.
                eventType = parser.next();
            }
            // The VMAP check comes first. A document that stopped on a bad VAST version before any
            // vmap:VMAP tag was seen is therefore reported as not VMAP.
            if (handler.mIsVmap)
            {
                // When both checks pass, the handler's three break lists, stream data and actions
                // go into the payload together with the original bytes.
                if (handler.mIsValidVAST)
                {
                    // parsing successful
                    return new AnalyticPayload(handler.mLinearAdBreaks, handler.mNonLinearAdBreaks,
                                               handler.mDisplayAdBreaks, handler.getStreamData(),
                                               handler.getActions(), xmlDocument);
                }
                else
                {
                    // No error is added here because onStartElement already recorded "Incorrect
                    // VAST version" when it cleared mIsValidVAST.
                    YoLog.e(Constant.getLogTag(), "Failed to parse document: VAST not valid");
                    return null;
                }
            }
            else
            {
                // Unlike the invalid-VAST branch, this path adds its own error entry, since
                // nothing was recorded during the parse.
                YoLog.e(Constant.getLogTag(), "Failed to parse document: VMAP not found");
                broker.getParsingErrorsList().add(
                    new ParsingErrors.Error(null, "Document is not recognised as VMAP"));
                return null;
            }
        }
        catch (XmlPullParserException | IOException e)
        {
            // Reached for malformed XML and for read failures of the byte stream; both are
            // reported to the broker as not well-formed.
            YoLog.e(Constant.getLogTag(), "Failed to parse VMAP", e);
            broker.getParsingErrorsList().add(
                new ParsingErrors.Error(null, "XML is not well-formed"));
            return null;
        }
    }

    /**
     * XML document SAX like handler, used to parse VMAP XML file.
     */
    public static class AnalyticHandler
    {
        // ad breaks list
        public final List<AdBreak> mLinearAdBreaks    = new ArrayList<>();
        /**
         * parseOnEndVmapAdBreak adds each finished break to one of these three lists according to
         * getAdBreakType(), and only if its start is not -1. parse passes the lists to the payload
         * unchanged.
         */
        public final List<AdBreak> mNonLinearAdBreaks = new ArrayList<>();
        public final List<AdBreak> mDisplayAdBreaks   = new ArrayList<>();

        // state variables
        // actions list
        List<Action>           mActions           = new ArrayList<>();
        /**
         * Holds the text of the latest TEXT event. Each text event overwrites it and every end tag
         * resets it to null, so an end handler sees only text that arrived after the previous end
         * tag. It is read through getCharacters.
         */
        private String         mCharacters        = null;
        /**
         * Starts true and is cleared only by the VAST version check. parse reads it directly to
         * stop the event loop.
         */
        private boolean        mIsValidVAST       = true;
        /**
         * When true, linear breaks are handed to mBroker.alignAdBreak in parseOnEndVmapAdBreak;
         * other break types are never aligned.
         */
        private final boolean  mNormaliseAdBreaks;
        private final AnalyticBroker mBroker;
        /**
         * Set by a vmap:VMAP start tag. If it stays false, parse rejects the whole document.
         */
        private boolean        mIsVmap;
        /**
         * Non-null only between the start and end tags of IconClickFallbackImage. While it is set,
         * StaticResource and AltText go to the fallback image instead of to the icon or creative.
         */
        private IconClickFallbackImageData mIconClickFallbackImageData;

        // Extensions XML parsing is stateful :|
        private boolean        mProcessingAdvertExtensions = false;
        /**
         * This flag and mProcessingAdvertExtensions put both element callbacks into extension
         * mode, where only tag nesting is recorded and normal element handling is skipped. Each
         * flag is set when a recorded Extension or CreativeExtension opens, and cleared when its
         * stack falls back to depth 2 at that element's end tag.
         */
        private boolean mProcessingCreativeExtensions = false;
        /**
         * Set when CompanionAds opens and cleared when it closes. Together with a COMPANION
         * creative type, it sends creative extension nodes and text to the companion stack and the
         * companion extensions field instead of the general creative ones.
         */
        private boolean mProcessingInnerCreativeExtensions = false;

        // Stream, AdBreak, Advert, Creative and Icon data to be parsed from the XML doc,
        // before the classes represeting them can be instantiated
        final Session.StreamData         mStreamData   = new Session.StreamData();
        /**
         * These holders are reused for every ad break, advert, creative and icon. Each is filled
         * as elements open and close, read by a constructor at the owning end tag, then cleared.
         * Inner elements must therefore close before the element that owns their data closes.
         */
        final AdBreak.AdbreakData        mAdbreakData  = new AdBreak.AdbreakData();
        final Advert.AdvertData          mAdvertData   = new Advert.AdvertData();
        final Creative.CreativeData      mCreativeData = new Creative.CreativeData();
        final IconData                   mIconData     = new IconData();

        AnalyticHandler(final AnalyticBroker broker, boolean normaliseAds)
        {
            // The broker is kept for error reporting, ad-break alignment and for passing into the
            // creative, verification and icon constructors.
            mBroker = broker;
            mNormaliseAdBreaks = normaliseAds;
        }

        /**
         * Stores the text for the next end tag. In extension mode it also writes the text into the
         * innermost open extension node, because the end handler returns early in that mode and
         * never reads mCharacters.
         */
        void onTextData(String characters)
        {
            mCharacters = characters;

            // This method is called for all elements inside the <Extension> node. However, this node
            // can contain un-documented elements itself as well as a broad range of user-defined XML.
            // This text data collection logic is only executed for elements within "Extension",
            // and only where the extension stack is not empty -- so this only collects the
            // text value of nodes inside of other recorded nodes.

            if(mProcessingAdvertExtensions || mProcessingCreativeExtensions)
            {
                parseOnTextDataForExtensions();
            }
        }

        /**
         * Advert extensions take precedence when both modes are active. Otherwise the companion
         * stack is chosen under the same condition that addToCreativeExtensionStack and pop use,
         * so text always reaches the stack its nodes were pushed onto.
         */
        private void parseOnTextDataForExtensions()
        {
            // Whitespace-only text between nested tags trims to empty and is never passed to
            // setInnerText.
            if (TextUtils.isEmpty(getCharacters()))
            {
                return;
            }
            List<XmlNode> stack;
            if(mProcessingAdvertExtensions)
            {
                stack = mAdvertData.mExtensionStack;
            }
            else
            {
                if(mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION &&
                        mProcessingInnerCreativeExtensions)
                {
                    stack = mCreativeData.mCompanionExtensionStack;
                }
                else
                {
                    stack = mCreativeData.mExtensionStack;
                }
            }
            // An empty stack has no open node to receive the text, so the text is dropped.
            if (!stack.isEmpty())
            {
                stack.get(stack.size() - 1).setInnerText(getCharacters());
            }
        }

        public Session.StreamData getStreamData()
        {
            return mStreamData;
        }


        public List<Action> getActions()
        {
            return mActions;
        }

        /**
         * Extension mode is checked first. Otherwise the name goes through two switches that
         * capture attributes into the shared data holders, either for use at the matching end tag
         * or to create a data object directly.
         */
        void onStartElement(String name, HashMap<String, String> attributes)
        {
            // Extensions XML parsing is stateful because we need to count the
            // number of open and close tags so that we can handle the nesting structure.
            if (mProcessingAdvertExtensions || mProcessingCreativeExtensions)
            {
                // When in advert-extension or creative-extension mode, we are only interested
                // in open and close tags
                parseOnStartExtensionElement(name, attributes);
                // Returning here means no element inside a recorded extension reaches the switches
                // below, not even Tracking, Ad or Creative.
                return;
            }

            // call appropriate callback according to the current element tag
            switch (name)
            {
                // The first switch has only names prefixed with "vmap:" or "velnodex:", and the
                // second only unprefixed VAST names. An element therefore matches at most one of
                // them.
                case "vmap:AdTagURI":
                    // no Vmap:AdTagURI data expected
                    break;
                case "vmap:VMAP":
                    // vmap:VMAP
                    mIsVmap = true;
                    break;
                case "vmap:AdBreak":
                {
                    // Start AdBreakData
                    // adbreakData attribute parse
                    mAdbreakData.mBreakType = AdBreak.getBreakTypeFromString(
                        attributes.get("breakType"));
                    // The break's start in milliseconds comes from timeOffset. A start of -1 keeps
                    // the break out of the result lists later, unless the DISPLAY rule below
                    // replaces it.
                    mAdbreakData.mStart = ConversionUtils.timeStringtoMillis(
                        attributes.get("timeOffset"));
                    // get break Id
                    mAdbreakData.mIdentifier = attributes.get("breakId");
                    // no identifier means its velnodex
                    mAdbreakData.mVelnodexId = (mAdbreakData.mIdentifier == null) ? "velnodex" :
                        mAdbreakData.mIdentifier;

                    // The raw timeOffset is stored in mInputData, or "" when it is missing or
                    // empty, so createParsingErrors can quote it if the finished break is not
                    // valid.
                    String value = attributes.get("timeOffset");
                    mAdbreakData.mInputData.put("timeOffset",
                                                TextUtils.isEmpty(value) ? "" : value);

                    // A DISPLAY break with no timeOffset gets start 0, replacing whatever the
                    // conversion produced. Without this it would be dropped later if the
                    // conversion gave -1. Other break types keep the converted start.
                    if (mAdbreakData.mBreakType == AdBreak.BreakType.DISPLAY &&
                            TextUtils.isEmpty(mAdbreakData.mInputData.get("timeOffset")))
                    {
                        // set the `start`time to 0 so that the SDK attempts to display immediately
                        mAdbreakData.mStart = 0;
                    }
                    break;
                }
                case "vmap:TrackingEvents":
                    // no vmap:TrackingEvents data expected
                    break;
                // The event name is held until the vmap:Tracking end tag, where
                // parseOnEndVmapTracking checks it and files the URL text under it.
                case "vmap:Tracking":
                {
                    // vmap:Tracking
                    mAdbreakData.mTrackingEvent = attributes.get("event");
                    break;
                }
                case "velnodex:Stream":
                    parseOnStartVelnodexStream(attributes);
                    break;
                case "velnodex:AdBreak":
                    parseOnStartVelnodexAdBreak(attributes);
                    break;
            }

            // VAST elements. Several cases only save attributes until the end tag, and the cases
            // marked as expecting no data still appear so the handled names are listed in one
            // place.
            switch (name)
            {
                // VAST elements
                case "Advertiser":
                    // get the advertiser id
                    mAdvertData.mAdvertiserId = attributes.get("id");
                    break;
                // Attributes read at a start tag, such as the Advertiser id above and this
                // version, stay on mAdvertData until the end tag. There onEndElement pairs them
                // with the element text in a VASTProperty.
                case "AdSystem":
                    // get the system version
                    mAdvertData.mAdSystemVersion = attributes.get("version");
                    break;
                // Each AdWrapper adds a layer to the advert's wrapper chain; see
                // parseOnStartAdWrapper.
                case "AdWrapper":
                    parseOnStartAdWrapper(attributes);
                    break;
                // Ad attributes are read into mAdvertData. The advert object itself is only built
                // at the end tag.
                case "Ad":
                    parseOnStartAd(attributes);
                    break;
                case "Category":
                    // get the category authority
                    mAdvertData.mCategoryAuthority = attributes.get("authority");
                    break;
                case "Creative":
                    parseOnStartCreative(attributes);
                    break;
                case "Extensions":
                    // <Extensions> nodes are a bit odd. They are typically (not guaranteed)
                    // alone inside a parent node. e.g.
                    //   <Ad> <Extensions> <Extension/> <Extension/> </Extensions> </Ad>
                    // We need to treat these as open and close tags.

                    // We do need get start tag so that we can confirm the end tag.
                    mAdvertData.mExtensionStack.add(new XmlNode(name, attributes));
                    // Extensions is pushed without setting the extension flag, so it becomes the
                    // root at depth 1 and a recorded Extension sits at depth 2. The end handlers
                    // use that depth to detect when the Extension has closed.
                    break;
                case "Pricing":
                    parseOnStartPricing(attributes);
                    break;
                case "Survey":
                    // get the survey type
                    mAdvertData.mSurveyType = attributes.get("type");
                    break;
                case "VAST":
                    // check for VAST version attribute
                    String version = attributes.get("version");
                    // A failed check is final, because nothing sets mIsValidVAST back to true.
                    // parse stops after this tag and returns null without an AnalyticPayload.
                    if (!checkValidVersion(version))
                    {
                        YoLog.e(Constant.getLogTag(), "Invalid or missing VAST version; is AV tag defined?");
                        mBroker.getParsingErrorsList().add(
                            new ParsingErrors.Error(null, "Incorrect VAST version",
                                                        "Version is " + version + ", expected >= " +
                                                            mMinVASTVersion.get()));
                        mIsValidVAST = false;
                    }
                    break;
                // Creative
                case "AdParameters":
                    // The property is created here with its xmlEncoded attribute. Its value is
                    // filled in by setValue at the AdParameters end tag.
                    mCreativeData.mAdParameters = new VASTProperty(
                        "AdParameters", null, "xmlEncoded", attributes.get("xmlEncoded"));
                    break;
                // Marks the creative as a companion and starts routing creative extensions to the
                // companion stack until CompanionAds closes.
                case "CompanionAds":
                    mAdvertData.mCurrentCreativeType = Creative.CreativeType.COMPANION;
                    mAdvertData.mCompanionAdsRequired = attributes.get("required");
                    // Start tracking when in inner creative extensions
                    mProcessingInnerCreativeExtensions = true;
                    break;
                // The root of the creative extensions is pushed without setting the extension
                // flag, like Extensions for adverts. It goes onto the companion stack or the
                // general creative stack according to addToCreativeExtensionStack.
                case "CreativeExtensions":
                    // We need to treat these as open and close tags
                    addToCreativeExtensionStack(new XmlNode(name, attributes));
                    break;
                case "CreativeExtension":
                    parseOnStartCreativeExtension(name, attributes);
                    break;
                case "Duration":
                    // no Duration data expected
                    break;
                // Icon attributes become icon properties. A non-empty mIconData.mProperties is
                // also how the resource handlers know they are inside an Icon, until
                // parseOnEndIcon clears it. An Icon whose attributes are all empty is therefore
                // not detected.
                case "Icon":
                    populateIconPropertyList(attributes);
                    break;
                // The creative type chosen here decides how Tracking URLs are classified and which
                // creatives parseOnEndCreative updates. A later Linear, NonLinearAds or
                // CompanionAds element replaces it.
                case "Linear":
                    // get the current Creative type
                    mAdvertData.mCurrentCreativeType = Creative.CreativeType.LINEAR;
                    // get skipOffset attribute if any
                    mCreativeData.mSkipOffset = attributes.get("skipoffset");
                    break;
                case "NonLinear":
                    populateNonLinearPropertyList(attributes);
                    break;
                case "NonLinearAds":
                    // get the current Creative type
                    mAdvertData.mCurrentCreativeType = Creative.CreativeType.NONLINEAR;
                    break;
                case "UniversalAdId":
                    // get the current Creative id registry
                    mCreativeData.mUniversalAdIdRegistry = attributes.get("idRegistry");
                    break;
                // Verification
                case "ExecutableResource":
                    // ExecutableResource and JavaScriptResource share mVerificationApiFramework.
                    // Each end handler builds its property only when its own second attribute is
                    // also set, then nulls both fields for the next resource.
                    mAdvertData.mVerificationApiFramework = attributes.get("apiFramework");
                    mAdvertData.mVerificationResourceType = attributes.get("type");
                    break;
                case "JavaScriptResource":
                    mAdvertData.mVerificationApiFramework = attributes.get("apiFramework");
                    mAdvertData.mVerificationBrowserOptional = attributes.get("browserOptional");
                    break;
                // The vendor is held until the Verification end tag, where an AdVerification is
                // built from mAdvertData.
                case "Verification":
                    // get verification vendor
                    mAdvertData.mVerificationVendor = attributes.get("vendor");
                    break;
                // Companion
                case "Companion":
                    // Every non-empty Companion attribute goes into the creative properties used
                    // by CompanionCreative at the Companion end tag.
                    populateCompanionPropertyList(attributes);
                    break;
                case "HTMLResource":
                    // Records whether the HTML content is XML-encoded, for the icon if one is open
                    // and otherwise for the creative.
                    parseOnStartHtmlResource(attributes);
                    break;
                case "IFrameResource":
                    // no IFrameResource data expected
                    break;
                case "StaticResource":
                    // Records the creativeType attribute for whichever element currently owns
                    // resources; see parseOnStartStaticResource.
                    parseOnStartStaticResource(attributes);
                    break;
                // Icon
                case "IconViewTracking":
                    // no IconViewTracking data expected
                    break;
                case "IconClickThrough":
                    // no IconClickThrough data expected
                    break;
                // A fresh holder is created before its width and height are read, because
                // populateIconClickFallbackImageProperty writes into this field.
                case "IconClickFallbackImage":
                    // Start IconClickFallbackImageData 
                    mIconClickFallbackImageData = new IconClickFallbackImageData();
                    populateIconClickFallbackImagePropertyList(attributes);
                    break;
                case "IconClickTracking":
                    // no IconClickTracking data expected
                    break;
                // InteractiveCreative
                case "InteractiveCreativeFile":
                    // Any InteractiveCreativeFile element makes the creative properties non-empty,
                    // and that is what parseOnEndLinear checks before building an
                    // InteractiveCreative.
                    populateInteractiveCreativePropertyList(attributes);
                    break;
                // Linear
                case "AdID":
                    // no AdID data expected
                    break;
                case "ClickThrough":
                    // no ClickThrough expected
                    break;
                case "CompanionClickThrough":
                    // no CompanionClickThrough data expected
                    break;
                case "CustomClick":
                    // no CustomClick data expected
                    break;
                case "MediaFile":
                    // no MediaFile data expected
                    break;
                case "NonLinearClickThrough":
                    // no NonLinearClickThrough data expected
                    break;
                case "Tracking":
                    // Saves the event name, with the progress offset appended, for
                    // parseOnEndTracking.
                    parseOnStartTracking(attributes);
                    break;
                // Connection
                case "CompanionClickTracking":
                    // no CompanionClickTracking data expected
                    break;
                //Custom
                case "Extension":
                    // May switch on advert extension mode; see parseOnStartExtension.
                    parseOnStartExtension(name, attributes);
                    break;
                // Clicks
                case "ClickTracking":
                    // no ClickTracking data expected
                    break;
                case "NonLinearClickTracking":
                    // no non linear click tracking
                    break;
                // Events
                case "Error":
                    // no Error data expected
                    break;
                case "Impression":
                    // no Impression expected
                    break;
                // Viewable
                case "NotViewable":
                    // no NotViewable data expected
                    break;      
                case "Viewable":
                    // no Viewable data expected
                    break;      
                case "ViewUndetermined":
                    // no ViewUndetermined data expected
                    break;   
            }
        }

        /**
         * Reads velnodex:AdBreak attributes into the current break. A non-empty earlyReturn is
         * converted instead of the duration, so mDuration is not set for such breaks. A conversion
         * result of -1 counts as failure and is only logged, leaving mEarlyReturn unchanged.
         */
        private void parseOnStartVelnodexAdBreak(HashMap<String, String> attributes)
        {
            // Set break duration
            String earlyReturn = attributes.get("earlyReturn");
            String duration = attributes.get("duration");

            // The raw duration string is kept next to the converted value, and may be null.
            mAdbreakData.mDurationString = duration;

            // As with timeOffset, an empty or missing duration is stored as "" so error reporting
            // always has a value to show.
            mAdbreakData.mInputData
                .put("duration", TextUtils.isEmpty(duration) ? "" : duration);

            if (!TextUtils.isEmpty(earlyReturn))
            {
                int earlyReturnValueMs = ConversionUtils.timeStringtoMillis(earlyReturn);
                if (earlyReturnValueMs != -1)
                {
                    mAdbreakData.mEarlyReturn = earlyReturnValueMs;
                }
                else
                {
                    YoLog.e(Constant.getLogTag(), "Invalid early return value '" + earlyReturn + "'");
                }
            }
            else
            {
                mAdbreakData.mDuration = ConversionUtils.timeStringtoMillis(duration);
            }

            // The position attribute is stored as given, or null if it is absent.
            mAdbreakData.mPosition = attributes.get("position");
        }

        /**
         * Fills the shared stream data from velnodex:Stream. Unlike the ad-break conversions,
         * timeStringtoMillis gets 0 as a second argument here.
         */
        private void parseOnStartVelnodexStream(HashMap<String, String>  attributes)
        {
            // Parse stream data from XML element and store for later instantiation
            mStreamData.mHostNode = attributes.get("urlDomain");
            mStreamData.mHostSuffix = attributes.get("urlSuffix");
            mStreamData.mDuration = ConversionUtils.timeStringtoMillis(
                                                               attributes.get("duration"), 0);
            // Only the first match is used. With no match, or no urlSuffix, mSessionIdentifier
            // keeps whatever value it had.
            if (mStreamData.mHostSuffix != null)
            {
                // Extract yo.p.si= from the url suffix for the session identifier
                Matcher matcher = YOPSI_PATTERN.matcher(mStreamData.mHostSuffix);

                if (matcher.find())
                {
                    mStreamData.mSessionIdentifier = matcher.group(1);
                }
            }

            String pdtInitial = attributes.get("pdtinitial");
            String pdtStart = attributes.get("pdtstart");
            String pdtEnd = attributes.get("pdtend");
            // The three pdt attributes are passed together, each possibly null, so setPdtValues
            // sees them as one set.
            mStreamData.setPdtValues(pdtInitial, pdtStart, pdtEnd);
        }

        /**
         * Each AdWrapper becomes the new top of a chain, with the previous top as its child. For
         * example, wrappers W1 then W2 in document order leave W2 on top with child W1. Missing or
         * empty attributes become "". The creative system is read from an attribute named
         * "AdSystem" with that exact capitalisation.
         */
        private void parseOnStartAdWrapper(HashMap<String, String>  attributes)
        {
            // parse advert from AdWrapper
            String id = attributes.get("id");
            String creativeId = attributes.get("creativeId");
            String adSystem = attributes.get("AdSystem");

            AdvertWrapper advertWrapper = new AdvertWrapper(
                TextUtils.isEmpty(id) ? "" : id,
                TextUtils.isEmpty(creativeId) ? "" : creativeId,
                TextUtils.isEmpty(adSystem) ? "" : adSystem);

            if (mAdvertData.mTopLevelWrapper != null)
            {
                advertWrapper.setChild(mAdvertData.mTopLevelWrapper);
            }
            mAdvertData.mTopLevelWrapper = advertWrapper;
        }

        /**
         * Reads Creative attributes into mCreativeData. When toInteger returns null, the sequence
         * becomes 0.
         */
        private void parseOnStartCreative(HashMap<String, String>  attributes)
        {
            mCreativeData.mAdvertId = attributes.get("adId");
            mCreativeData.mId = attributes.get("id");
            Integer sequence = ConversionUtils.toInteger(attributes.get("sequence"));
            mCreativeData.mSequence = (sequence != null) ? sequence.intValue() : 0;
            mCreativeData.mApiFramework = attributes.get("apiFramework");
        }

        /**
         * Prepares mAdvertData for the Ad end tag. It splits the id attribute on "_YO_" into an ad
         * id and a velnodex id, and derives the advert category from the enclosing break's type.
         */
        private void parseOnStartAd(HashMap<String, String>  attributes)
        {
            // Populate Advert data, for later instantiation
            mAdvertData.mBroker = mBroker;

            // Parse the AdID from the xml and store that
            mAdvertData.xmlAdId = attributes.get("id");

            // With no id attribute at all, both ids are set to "" rather than left from the
            // previous advert.
            if (mAdvertData.xmlAdId == null)
            {
                // No Ad Id, set both to ""
                mAdvertData.mId = "";
                mAdvertData.mVelnodexId = "";
            }
            else
            {
                // For example, "abc_YO_123" gives mId "abc" and mVelnodexId "123", and "_YO_123"
                // gives mId "" and "123". String.split drops trailing empty parts, so "abc_YO_"
                // gives one part and sets only mId.
                String[] parts = mAdvertData.xmlAdId.split("_YO_");

                if (parts.length == 2)
                {
                    // We have both our mAdvertData.mId and mVelnodexId
                    mAdvertData.mId = parts[0];
                    mAdvertData.mVelnodexId = parts[1];
                }
                else if (parts.length == 1)
                {
                    // Only a non velnodex ad id
                    mAdvertData.mId = parts[0];
                }
                else
                {
                    // Three or more parts, as in "a_YO_b_YO_c", clear both ids.
                    mAdvertData.mId = "";
                    mAdvertData.mVelnodexId = "";
                }
            }

            // A sequence that toInteger cannot convert to a number falls back to 0.
            Integer sequence = ConversionUtils.toInteger(attributes.get("sequence"));
            mAdvertData.mSequence = (sequence != null) ? sequence.intValue() : 0;
            mAdvertData.mAdType = attributes.get("adType");
            // Only a LINEAR break gives a LINEAR advert; NONLINEAR and DISPLAY breaks both give
            // NONLINEAR. An AdTitle of "filler" can still change this later to SLATE_FILLER.
            mAdvertData.mCategory = (mAdbreakData.mBreakType != AdBreak.BreakType.LINEAR) ?
                Advert.Category.NONLINEAR : Advert.Category.LINEAR;
        }

        /**
         * Picks the owner in a fixed order: an open fallback image, then an open icon, then the
         * creative. parseOnEndStaticResource uses the same order, so the creativeType saved here
         * matches the resource built there.
         */
        private void parseOnStartStaticResource(HashMap<String, String> attributes)
        {
            if(mIconClickFallbackImageData != null)
            {
                mIconClickFallbackImageData.mStaticResourceCreativeType = attributes.get("creativeType");
            }
            else if (!mIconData.mProperties.isEmpty())
            {
                mIconData.mStaticResourceCreativeType = attributes.get("creativeType");
            }
            else
            {
                mCreativeData.mStaticResourceCreativeType = attributes.get("creativeType");
            }
        }

        /**
         * "true" in any letter case or exactly "1" counts as encoded. For example "TRUE" gives
         * true, while "yes" or a missing attribute gives false.
         */
        private void parseOnStartHtmlResource(HashMap<String, String> attributes)
        {
            String xmlEncodedResource = attributes.get("xmlEncoded");
            boolean xmlEncoded = ("true".equalsIgnoreCase(xmlEncodedResource) ||
                    "1".equals(xmlEncodedResource));
            if (!mIconData.mProperties.isEmpty())
            {
                mIconData.mHTMLResourceEncoded = xmlEncoded;
            }
            else
            {
                mCreativeData.mHTMLResourceEncoded = xmlEncoded;
            }
        }

        /**
         * The event name becomes the key under which parseMapForOnEndTracking groups URLs.
         */
        private void parseOnStartTracking(HashMap<String, String> attributes)
        {
            // get the event
            mCreativeData.mTrackingEvent = attributes.get("event");
            // append offset if any
            if ("progress".equals(mCreativeData.mTrackingEvent))
            {
                String offset = attributes.get("offset");
                // For example, event "progress" with offset "10%" becomes "progress-10%", so each
                // offset gets its own tracking report. A progress event without an offset stays
                // "progress".
                if (offset != null && !TextUtils.isEmpty(offset))
                {
                    mCreativeData.mTrackingEvent = mCreativeData.mTrackingEvent + "-" + offset;
                }
            }
        }

        /**
         * Missing models become "", and parseOnEndPricing then rejects the property. Present
         * models are upper-cased, so "cpm" is stored as "CPM".
         */
        private void parseOnStartPricing(HashMap<String, String> attributes)
        {
            // get the pricing model
            String pricingModel = attributes.get("model");
            if (pricingModel != null)
            {
                mAdvertData.mPricingModel = pricingModel.toUpperCase();
            }
            else
            {
                mAdvertData.mPricingModel = "";
            }

            mAdvertData.mPricingCurrency = attributes.get("currency");
        }

        /**
         * An Extension whose type contains "com.velnodex" or "AdVerifications" is not recorded.
         * The flag stays off, so its child elements go through the normal switches; an
         * AdVerifications extension's Verification and resource children build ad verifications
         * that way. A missing type is treated as "".
         */
        private void parseOnStartExtension(String name, HashMap<String, String> attributes)
        {
            String type = attributes.get("type");
            if(type == null)
            {
                type = "";
            }
            if(type.contains("com.velnodex") || type.contains("AdVerifications"))
            {
                // AdVerifications and com.velnodex items are not recorded as extensions
                return;
            }
            // The flag is set before the push. With the Extensions root already on the stack, this
            // node sits at depth 2, and parseAdvertExtensionsForOnEndDefault uses that depth to
            // detect the end.
            mProcessingAdvertExtensions = true;
            mAdvertData.mExtensionStack.add(new XmlNode(name, attributes));
        }

        /**
         * Mirrors parseOnStartExtension for creative extensions, with the same type filter. The
         * node goes to the companion or general creative stack through
         * addToCreativeExtensionStack.
         */
        private void parseOnStartCreativeExtension(String name, HashMap<String, String> attributes)
        {
            String type = attributes.get("type");
            if(type == null)
            {
                type = "";
            }
            if(type.contains("com.velnodex") || type.contains("AdVerifications"))
            {
                // AdVerifications and com.velnodex items are not recorded as extensions
                return;
            }
            mProcessingCreativeExtensions = true;
            XmlNode node = new XmlNode(name, attributes);
            addToCreativeExtensionStack(node);
            return;
        }

        /**
         * In extension mode every element is pushed, whatever its name. Advert extensions win when
         * both modes are on, matching the choice made for end tags and text.
         */
        private void parseOnStartExtensionElement(String name, HashMap<String, String> attributes)
        {
            if(mProcessingAdvertExtensions)
            {
                mAdvertData.mExtensionStack.add(new XmlNode(name, attributes));
            }
            else if(mProcessingCreativeExtensions)
            {
                addToCreativeExtensionStack(new XmlNode(name, attributes));
            }
        }

        /**
         * Both creative-extension push paths go through here, so the stack chosen always matches
         * the one that pop and parseOnTextDataForExtensions pick under the same condition.
         */
        private void addToCreativeExtensionStack(XmlNode xmlNode)
        {
            if(mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION &&
                    mProcessingInnerCreativeExtensions)
            {
                mCreativeData.mCompanionExtensionStack.add(xmlNode);
                return;
            }
            mCreativeData.mExtensionStack.add(xmlNode);
        }

        /**
         * Pairs the text collected since the last end tag with the attributes saved at the start
         * tag, builds model objects when a containing element closes, and resets mCharacters. In
         * extension mode it only updates the extension stacks.
         */
        void onEndElement(String name)
        {
            // If we are processing extensions we handle that as a special case
            if(mProcessingAdvertExtensions || mProcessingCreativeExtensions)
            {
                // When we are in the middle of Extension parsing we just want to keep
                // track of the open / close tags (so that we know when we leave the extension parsing)
                parseOnEndExtensionElement(name);
                // Reset characters (This is not done in the main loop in this case due to early return)
                mCharacters = null;
                return;
            }
            // As in onStartElement, prefixed VMAP names and unprefixed VAST names fall into
            // separate switches, so each name triggers at most one case.
            switch (name)
            {
                case "vmap:AdBreak":
                    parseOnEndVmapAdBreak();
                    break;
                case "vmap:Tracking":
                    parseOnEndVmapTracking();
                    break;
                case "vmap:AdTagURI":
                    // The trimmed text is stored even when empty. parseOnEndVmapAdBreak then tests
                    // the break's getAdTagURI() against null to choose SCHEDULED or RESOLVED.
                    mAdbreakData.mAdTagURI = getCharacters();
                    break;
            }

            switch (name)
            {
                // VAST elements
                case "AdServingId":
                    mAdvertData.mProperties.add(new VASTProperty("AdServingId", getCharacters()));
                    break;
                case "Advertiser":
                    mAdvertData.mProperties.add(
                        new VASTProperty("Advertiser", getCharacters(), "id",
                                         mAdvertData.mAdvertiserId));
                    break;
                case "AdSystem":
                    mAdvertData.mProperties.add(
                        new VASTProperty("AdSystem", getCharacters(), "version",
                                         mAdvertData.mAdSystemVersion));
                    break;
                case "Ad":
                    parseOnEndAd();
                    break;
                case "Category":
                    mAdvertData.mProperties.add(
                        new VASTProperty("Category", getCharacters(), "authority",
                                         mAdvertData.mCategoryAuthority));
                    break;
                case "Creative":
                    parseOnEndCreative();
                    break;
                case "Description":
                    mAdvertData.mProperties.add(new VASTProperty("Description", getCharacters()));
                    break;
                case "Duration":
                    // Duration is stored as raw trimmed text; no conversion happens here.
                    mCreativeData.mDuration = getCharacters();
                    break;
                case "Extensions":
                    // Closes the root Extensions element. The node is taken off the advert stack
                    // and stored as mAdvertData.mExtensions instead of being nested in a parent.
                    pop(true, false);
                    break;
                case "Impression":
                    parseOnEndImpression(name);
                    break;
                case "Pricing":
                    parseOnEndPricing();
                    break;
                case "Survey":
                    mAdvertData.mProperties.add(
                        new VASTProperty("Survey", getCharacters(), "type", mAdvertData.mSurveyType));
                    break;
                // Creative
                case "AdParameters":
                    // Relies on the AdParameters start tag having created mAdParameters for this
                    // creative.
                    mCreativeData.mAdParameters.setValue(getCharacters());
                    break;
                case "CompanionAds":
                    // Stop tracking inner creative extensions
                    mProcessingInnerCreativeExtensions = false;
                    break;
                case "CreativeExtensions":
                    // Closes the CreativeExtensions root. It is stored as the companion or general
                    // creative extensions, depending on the same companion condition used when it
                    // was pushed.
                    pop(false, false);
                    break;
                case "Icon":
                    parseOnEndIcon();
                    break;
                case "Linear":
                    parseOnEndLinear();
                    break;
                case "NonLinear":
                    parseOnEndNonLinear();
                    break;
                case "NonLinearAds":
                    // no NonLinearAds data expected
                    break;
                case "UniversalAdId":
                    parseOnEndUniversalAdId();
                    break;
                // Verification
                case "ExecutableResource":
                    parseOnEndExecutableResource();
                    break;
                case "JavaScriptResource":
                    parseOnEndJavaScriptResource();
                    break;
                case "Verification":
                    parseOnEndVerification();
                    break;
                case "VerificationParameters":
                    mAdvertData.mVerificationParameters = getCharacters();
                    break;
                // Companion
                case "Companion":
                    parseOnEndCompanion();
                    break;
                case "HTMLResource":
                    parseOnEndHtmlResource();
                    break;
                case "IFrameResource":
                    parseOnEndIFrameResource();
                    break;
                case "StaticResource":
                    parseOnEndStaticResource();
                    break;
                // Icon
                case "IconClickThrough":
                    mIconData.mClickThroughUrl = getCharacters();
                    break;
                case "IconClickFallbackImage":
                    parseOnEndIconClickFallbackImage();
                    break;
                case "IconClickTracking":
                    parseOnEndIconClickTracking();
                    break;
                case "IconViewTracking":
                    parseOnEndIconViewTracking();
                    break;
                //InteractiveCreative
                case "InteractiveCreativeFile":
                    parseOnEndInteractiveCreativeFile();
                    break;
                // Linear
                case "AdID":
                    // no AdID data expected
                    break;
                case "AdTitle":
                    parseOnEndAdTitle();
                    break;
                case "ClickThrough":
                case "CompanionClickThrough":
                case "NonLinearClickThrough":
                    // All three click-through elements write the same field. Whichever of Linear,
                    // NonLinear or Companion closes next consumes it.
                    mCreativeData.mClickThroughUrl = getCharacters();
                    break;
                case "CustomClick":
                    parseOnEndCustomClick();
                    break;
                case "MediaFile":
                    parseOnEndMediaFile();
                    break;
                case "Tracking":
                    parseOnEndTracking();
                    break;
                // Fallback-image alt text is chosen while mIconClickFallbackImageData is open;
                // otherwise the text goes to the creative.
                case "AltText":
                    // alt text belongs to the fallback image if one is being parsed
                    if (mIconClickFallbackImageData != null)
                    {
                        mIconClickFallbackImageData.mAltText = getCharacters();
                    }
                    else
                    {
                        mCreativeData.mAltText = getCharacters();
                    }
                    break;
                // Viewable
                case "NotViewable":
                // The element name itself is the key in mViewableImpressions, so each of the three
                // kinds collects its own URLs.
                case "ViewUndetermined":
                case "Viewable":
                    parseOnEndViewableImpression(name);
                    break;
                // Connection
                case "ClickTracking":
                    parseOnEndClickTracking();
                    break;
                case "CompanionClickTracking":
                    parseOnEndCompanionClickTracking();
                    break;
                case "NonLinearClickTracking":
                    parseOnEndNonLinearClickTracking();
                    break;
                // Error
                case "Error":
                    parseOnEndError(name);
                    break;
            }

            // reset characters at end tag
            mCharacters = null;
        }

        /**
         * Builds the finished AdBreak from mAdbreakData. It either turns the break into an
         * early-return Action, or aligns, attaches adverts, sets status, post-processes, reports
         * errors and files it by type, then clears the data for the next vmap:AdBreak.
         */
        private void parseOnEndVmapAdBreak()
        {
            // Instantiate an adbreak object, for now
            AdBreak ab = new AdBreak(mAdbreakData, null);

            // A non-zero early return turns the break into an Action at the break's start, and the
            // break is not kept as an ad break. An earlyReturn that converted to 0 leaves this
            // branch unused.
            if (mAdbreakData.mEarlyReturn != 0)
            {
                // Convert early return adbreak to an Action and don't proceed
                Action action = new Action(ab.getStart(), mAdbreakData.mEarlyReturn);
                mActions.add(action);

                mAdbreakData.clear();
                return;
            }

            // Alignment happens before adverts and status are set, and only for linear breaks when
            // normalisation was requested.
            if (mAdbreakData.mBreakType == AdBreak.BreakType.LINEAR && mNormaliseAdBreaks)
            {
                mBroker.alignAdBreak(ab);
            }

            if (!mAdbreakData.mAdverts.isEmpty())
            {
                ab.setAdverts(mAdbreakData.mAdverts);
            }

            // A break still carrying an AdTagURI is SCHEDULED because its content must be fetched
            // later; one without is RESOLVED with the adverts parsed inline.
            if (ab.getAdTagURI() != null)
            {
                // the AdTagURI still has to be resolved
                ab.setStatus(AdBreak.AdBreakStatus.SCHEDULED);
            }
            else
            {
                // adbreak already has resolved content
                ab.setStatus(AdBreak.AdBreakStatus.RESOLVED);
            }

            // postParse runs before the validity check, so isValid sees the post-processed break.
            ab.postParse(mBroker);
            if(!ab.isValid())
            {
                ab.createParsingErrors(ab.getInputData(), mBroker);
            }

            // Breaks with start -1 are left out of every result list. Their parsing errors were
            // already recorded above if isValid returned false.
            if (ab.getStart() != -1)
            {
                switch (ab.getAdBreakType())
                {
                    case LINEAR:
                        mLinearAdBreaks.add(ab);
                        break;
                    case NONLINEAR:
                        mNonLinearAdBreaks.add(ab);
                        break;
                    case DISPLAY:
                        mDisplayAdBreaks.add(ab);
                        break;
                }
            }

            // Cleared on both paths, so the next vmap:AdBreak starts from reset data.
            mAdbreakData.clear();
        }

        /**
         * Files a vmap:Tracking URL under its event in the break's timeline map. Invalid event
         * names are discarded before the text is looked at, and empty text is discarded with a
         * warning.
         */
        private void parseOnEndVmapTracking()
        {
            if(!TrackingReport.isValidAdBreakEvent(mAdbreakData.mTrackingEvent))
            {
                YoLog.d(64, Constant.getLogTag(),
                        "Discarding invalid vmap:Tracking event");
                return;
            }
            // vmap:Tracking
            if (!TextUtils.isEmpty(getCharacters()))
            {
                // VAST Tracking
                TrackingReport trackingEventList =
                    mAdbreakData.mTimelineTrackingMap.get(mAdbreakData.mTrackingEvent);
                // The first URL for an event creates its report, carrying the break identifier,
                // and later ones are appended. For example, two breakStart tracking elements give
                // one report with two URLs.
                if (trackingEventList == null)
                {
                    trackingEventList =
                        new TrackingReport(mAdbreakData.mTrackingEvent,
                                           getCharacters(), mAdbreakData.mIdentifier, "");

                    mAdbreakData.mTimelineTrackingMap.put(mAdbreakData.mTrackingEvent,
                                                             trackingEventList);
                }
                else
                {
                    trackingEventList.addTrackingUrl(getCharacters());
                }
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty VMAP tracking URL");
            }
        }

        /**
         * The advert is built from the shared advert data and attached to the enclosing break,
         * then the data is cleared for the next Ad. The Ad must therefore close before its
         * vmap:AdBreak does.
         */
        private void parseOnEndAd()
        {
            // Instantiate advert object, storing in the current ad break data
            Advert advert = new Advert(mAdvertData);
            mAdbreakData.mAdverts.add(advert);
            mAdvertData.clear();
        }

        /**
         * ClickTracking, NonLinearClickTracking and CompanionClickTracking all append to
         * mClickThroughTrackings. Which creative receives the URLs depends on the Linear,
         * NonLinear or Companion end tag that next builds from the creative data.
         */
        private void parseOnEndClickTracking()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                mCreativeData.mClickThroughTrackings.add(getCharacters());
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty click tracking URL");
            }
        }

        private void parseOnEndNonLinearClickTracking()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                mCreativeData.mClickThroughTrackings.add(getCharacters());
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Nonlinear click tracking URL");
            }
        }

        private void parseOnEndCompanionClickTracking()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                mCreativeData.mClickThroughTrackings.add(getCharacters());
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Companion click tracking URL");
            }
        }

        /**
         * Icon click trackings are only used by parseOnEndIcon when the icon also has a
         * click-through URL.
         */
        private void parseOnEndIconClickTracking()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                mIconData.mClickTrackings.add(getCharacters());
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Icon click tracking URL");
            }
        }

        /**
         * Custom clicks are only read by parseOnEndLinear; NonLinear and Companion pass null in
         * that slot.
         */
        private void parseOnEndCustomClick()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                mCreativeData.mClickThroughCustoms.add(getCharacters());
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty custom click URL");
            }
        }

        /**
         * View trackings are passed as the third VideoClicks argument in parseOnEndIcon, the slot
         * that custom clicks use for linear creatives.
         */
        private void parseOnEndIconViewTracking()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                mIconData.mViewTrackings.add(getCharacters());
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Icon view tracking URL");
            }
        }

        /**
         * Applies the universal ad ids gathered during this Creative to the creatives already
         * built for the advert, then calls clearAll. For companions it also merges and sets the
         * extensions.
         */
        private void parseOnEndCreative()
        {
            // update creatives universal ad ids
            if (mAdvertData.mCurrentCreativeType == Creative.CreativeType.LINEAR &&
                mAdvertData.mLinearCreative != null)
            {
                // linear creative
                mAdvertData.mLinearCreative.setUniversalAdIds(mCreativeData.mUniversalAdIds);
            }
            else if (mAdvertData.mCurrentCreativeType == Creative.CreativeType.NONLINEAR)
            {
                // nonlinear creatives
                for (NonLinearCreative creative : mAdvertData.mNonLinearCreatives)
                {
                    // Loops over every non-linear creative collected so far in the advert, so the
                    // ids from this Creative are set on all of them.
                    creative.setUniversalAdIds(mCreativeData.mUniversalAdIds);
                }
            }
            else if (mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION)
            {
                // companion creatives
                for (CompanionCreative creative : mAdvertData.mCompanionCreatives)
                {
                    creative.setUniversalAdIds(mCreativeData.mUniversalAdIds);
                    // Merging comes before setExtensions so the companion's own extension children
                    // are included in the node it receives.
                    mergeExtensionsForCompanion(creative);
                    creative.setExtensions(mCreativeData.mExtensions);
                }
            }
            // parseOnEndLinear, parseOnEndNonLinear and parseOnEndCompanion call clear(), and this
            // method still reads mUniversalAdIds and mExtensions afterwards. The full reset with
            // clearAll() happens only here.
            mCreativeData.clearAll();
        }

        /**
         * Appends the children of the companion's local extension node, not the node itself, to
         * mCreativeData.mExtensions. Nothing is merged when getCompanionLocalExtensions returns
         * null.
         */
        private void mergeExtensionsForCompanion(CompanionCreative companion)
        {
            // Copy only the children of the companion's local extension node
            // (getCompanionLocalExtensions may be null)
            if (companion.getCompanionLocalExtensions() != null)
            {
                List<XmlNode> companionLocalNodes = companion.getCompanionLocalExtensions()
                    .getChildren();

                for (XmlNode node: companionLocalNodes)
                {
                    mCreativeData.mExtensions.addChild(node);
                }
            }
        }

        /**
         * Builds the linear creative at the Linear end tag. VideoClicks and any
         * InteractiveCreative are built first, because they are stored in mCreativeData before
         * LinearCreative reads it.
         */
        private void parseOnEndLinear()
        {
            // Instantiate Videoclicks object
            VideoClicks videoClicks = null;
            // VideoClicks exists only when there is a click-through URL or at least one custom
            // click. With neither, the creative gets null.
            if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl) ||
                !mCreativeData.mClickThroughCustoms.isEmpty())
            {
                if (TextUtils.isEmpty(mCreativeData.mClickThroughUrl))
                {
                    // Without a click-through URL, any click trackings are left out and only
                    // custom clicks are kept.
                    videoClicks = new VideoClicks(null, null,
                                                  mCreativeData.mClickThroughCustoms);
                }
                else
                {
                    videoClicks = new VideoClicks(mCreativeData.mClickThroughUrl,
                                                  mCreativeData.mClickThroughTrackings,
                                                  mCreativeData.mClickThroughCustoms);
                }
            }
            mCreativeData.mVideoClicks = videoClicks;

            // Instantiate InteractiveCreative object
            if(!mCreativeData.mProperties.isEmpty())
            {
                // The properties list is non-empty here only when something, such as an
                // InteractiveCreativeFile start tag, added to it.
                InteractiveCreative ic =
                    new InteractiveCreative(mCreativeData, mBroker);
                if (ic.isValid())
                {
                    mCreativeData.mInteractiveCreatives.add(ic);
                }
                else
                {
                    YoLog.w(Constant.getLogTag(), "Discarding invalid InteractiveCreative");
                }
            }

            // Instantiate LinearCreative object
            LinearCreative linearCreative =
                new LinearCreative(mCreativeData, mBroker);
            // Only a valid linear creative is stored on the advert. parseOnEndCreative then finds
            // it null and skips the universal ad ids.
            if (linearCreative.isValid())
            {
                mAdvertData.mLinearCreative = linearCreative;
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid LinearCreative");
            }

            mCreativeData.clear();
        }

        /**
         * Builds one non-linear creative from the creative data. VideoClicks is created only when
         * a click-through URL exists, so click trackings without a URL are not wrapped.
         */
        private void parseOnEndNonLinear()
        {
            // Instantiate Videoclicks object
            if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl))
            {
                mCreativeData.mVideoClicks = new VideoClicks(mCreativeData.mClickThroughUrl,
                                    mCreativeData.mClickThroughTrackings, null);
            }

            // Instantiate Nonlinear object
            NonLinearCreative nlCreative =
                new NonLinearCreative(mCreativeData, mBroker);

            if (nlCreative.isValid())
            {
                // The flag comes from the advert category. For example, an advert in a NONLINEAR
                // break gives true, and one titled "filler" gives false because its category
                // became SLATE_FILLER.
                nlCreative.setNonLinear(mAdvertData.mCategory == Advert.Category.NONLINEAR);
                mAdvertData.mNonLinearCreatives.add(nlCreative);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid NonLinear");
            }
            mCreativeData.clear();
        }

        /**
         * Unlike NonLinear, click trackings alone are enough to build VideoClicks, with a null or
         * empty click-through URL.
         */
        private void parseOnEndCompanion()
        {
            // Instantiate Videoclicks object
            if (!TextUtils.isEmpty(mCreativeData.mClickThroughUrl) || !mCreativeData.mClickThroughTrackings.isEmpty())
            {
                mCreativeData.mVideoClicks = new VideoClicks(mCreativeData.mClickThroughUrl,
                    mCreativeData.mClickThroughTrackings, null);
            }

            CompanionCreative companionCreative =
                new CompanionCreative(mCreativeData, mBroker);

            if (companionCreative.isValid())
            {
                companionCreative.setNonLinear(
                    mAdvertData.mCategory == Advert.Category.NONLINEAR);
                mAdvertData.mCompanionCreatives.add(companionCreative);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid Companion");
            }

            mCreativeData.clear();
        }

        /**
         * Builds an IndustryIcon from mIconData and adds it to the creative if valid. VideoClicks
         * uses view trackings in the third slot, and click trackings are kept only when a
         * click-through URL is present.
         */
        private void parseOnEndIcon()
        {
            // Instantiate Videoclicks object
            VideoClicks videoClicks = null;
            if (!TextUtils.isEmpty(mIconData.mClickThroughUrl) ||
                !mIconData.mViewTrackings.isEmpty())
            {
                if (TextUtils.isEmpty(mIconData.mClickThroughUrl))
                {
                    videoClicks = new VideoClicks(null, null, mIconData.mViewTrackings);
                }
                else
                {
                    videoClicks = new VideoClicks(mIconData.mClickThroughUrl,
                                                  mIconData.mClickTrackings, mIconData.mViewTrackings);
                }
            }

            IndustryIcon icon = new IndustryIcon(mIconData.mProperties, mIconData.mResources,
                                                 videoClicks, mIconData.mClickFallbackImages, mBroker);
            if (icon.isValid())
            {
                mCreativeData.mIcons.add(icon);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid Icon");
            }
            // Clearing the properties also ends icon detection, so later resources go to the
            // creative again.
            mIconData.clear();
        }

        /**
         * Needs non-empty text, currency and model. For example, model "cpm", currency "USD" and
         * text "1.50" produce a Pricing property with currency "USD" and model "CPM". A missing
         * currency discards the property.
         */
        private void parseOnEndPricing()
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                VASTProperty p = new VASTProperty("Pricing", getCharacters(),
                                                  "currency", mAdvertData.mPricingCurrency);
                p.addAttribute("model", mAdvertData.mPricingModel);
                if (TextUtils.isEmpty(mAdvertData.mPricingCurrency) ||
                    TextUtils.isEmpty(mAdvertData.mPricingModel))
                {
                    YoLog.w(Constant.getLogTag(), "Discarding invalid Pricing property");
                }
                else
                {
                    mAdvertData.mProperties.add(p);
                }
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Pricing property");
            }
        }

        /**
         * Each non-empty UniversalAdId adds a property with its registry. All of them are applied
         * at the Creative end.
         */
        private void parseOnEndUniversalAdId()
        {
            // check for universal ad id
            if (!TextUtils.isEmpty(getCharacters()))
            {
                VASTProperty universalAdId =
                    new VASTProperty("UniversalAdId", getCharacters(),
                                     "idRegistry", mCreativeData.mUniversalAdIdRegistry);
                mCreativeData.mUniversalAdIds.add(universalAdId);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty UniversalAdId URL");
            }
        }

        /**
         * Relies on the start tag having created mIconClickFallbackImageData. Setting it back to
         * null afterwards sends later StaticResource and AltText elements to their normal owners.
         */
        private void parseOnEndIconClickFallbackImage()
        {
            IconClickFallbackImage iconClickFallbackImage =
                    new IconClickFallbackImage(mIconClickFallbackImageData.mProperties,
                                               mIconClickFallbackImageData.mAltText,
                                               mIconClickFallbackImageData.mResource);
            if (iconClickFallbackImage.isValid())
            {
                mIconData.mClickFallbackImages.add(iconClickFallbackImage);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid IconClickFallbackImage");
            }
            mIconClickFallbackImageData = null;
        }

        /**
         * Each MediaFile overwrites the field, so with several MediaFile elements only the last
         * one's text is held when Linear closes.
         */
        private void parseOnEndMediaFile()
        {
            mCreativeData.mCurrentAssetUri = getCharacters();
        }

        /**
         * Each InteractiveCreativeFile overwrites the source, so the last one before the Linear
         * end is used.
         */
        private void parseOnEndInteractiveCreativeFile()
        {
            mCreativeData.mICSource = getCharacters();
        }

        /**
         * The title is always stored as a property. Only the exact, case-sensitive trimmed text
         * "filler" changes the advert category.
         */
        private void parseOnEndAdTitle()
        {
            String adTitle = getCharacters();
            VASTProperty adTitleProperty = new VASTProperty("AdTitle", adTitle);
            mAdvertData.mProperties.add(adTitleProperty);
            if ("filler".equals(adTitle))
            {
                mAdvertData.mCategory = Advert.Category.SLATE_FILLER;
            }
        }

        /**
         * The first non-empty Error URL creates a report named "Error" with empty identifiers, and
         * later ones are appended to it.
         */
        private void parseOnEndError(String name)
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                if (mAdvertData.mErrors == null)
                {
                    // VAST Error
                    mAdvertData.mErrors = new TrackingReport(name, getCharacters(), "", "");
                }
                else
                {
                    mAdvertData.mErrors.addTrackingUrl(getCharacters());
                }
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Error");
            }
        }

        /**
         * The report is created with the current break identifier and the advert's media
         * identifier at the first URL; later URLs only add to it.
         */
        private void parseOnEndImpression(String name)
        {
            if (!TextUtils.isEmpty(getCharacters()))
            {
                if (mAdvertData.mImpressions == null)
                {
                    // VAST Impression
                    mAdvertData.mImpressions =
                        new TrackingReport(name, getCharacters(), mAdbreakData.mIdentifier,
                                           mAdvertData.getMediaIdentifier());
                }
                else
                {
                    mAdvertData.mImpressions.addTrackingUrl(getCharacters());
                }
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty Impression");
            }
        }

        /**
         * Groups viewability URLs by element name, creating a report on the first URL of each
         * kind.
         */
        private void parseOnEndViewableImpression(String name)
        {
            // VAST ViewableImpression
            if (!TextUtils.isEmpty(getCharacters()))
            {
                TrackingReport viewableImpressionList =
                    mAdvertData.mViewableImpressions.get(name);

                if (viewableImpressionList == null)
                {
                    viewableImpressionList =
                        new TrackingReport(name, getCharacters(),
                                           mAdbreakData.mIdentifier,
                                           mAdvertData.getMediaIdentifier());

                    mAdvertData.mViewableImpressions.put(name, viewableImpressionList);
                }
                else
                {
                    viewableImpressionList.addTrackingUrl(getCharacters());
                }
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty ViewableImpression URL");
            }
        }

        /**
         * Chooses the owner in the same order as parseOnStartStaticResource. A valid resource
         * returns early, so the warning at the end covers only invalid resources.
         */
        private void parseOnEndStaticResource()
        {
            if(mIconClickFallbackImageData != null)
            {
                // The fallback image resource has no creativeType and is marked as a fallback
                // image before its validity is checked.
                Resource resource = new Resource(getCharacters(), null);
                resource.setFallbackImage(true);
                if (resource.isValid())
                {
                    mIconClickFallbackImageData.mResource = resource;
                    return;
                }
            }
            else if (!mIconData.mProperties.isEmpty())
            {
                // StaticResource in Icon
                Resource iconStaticResource =
                    new Resource(getCharacters(), mIconData.mStaticResourceCreativeType);

                if (iconStaticResource.isValid())
                {
                    mIconData.mResources.add(iconStaticResource);
                    return;
                }
            }
            else
            {
                // StaticResource data
                Resource staticResource =
                    new Resource(getCharacters(), mCreativeData.mStaticResourceCreativeType);

                if (staticResource.isValid())
                {
                    mCreativeData.mNonlinearResources.add(staticResource);
                    return;
                }
            }
            YoLog.w(Constant.getLogTag(), "Discarding invalid StaticResource");
        }

        /**
         * Adds an HTML resource to the open icon or else to the creative. No validity check is
         * made here, unlike StaticResource.
         */
        private void parseOnEndHtmlResource()
        {
            if (!mIconData.mProperties.isEmpty())
            {
                // HTMLResource in Icon
                mIconData.mResources.add(new Resource(getCharacters(), mIconData.mHTMLResourceEncoded));
            }
            else
            {
                mCreativeData.mNonlinearResources.add(
                    new Resource(getCharacters(), mCreativeData.mHTMLResourceEncoded));
            }
        }

        /**
         * Same routing as HTMLResource, without the encoding flag.
         */
        private void parseOnEndIFrameResource()
        {
            if (!mIconData.mProperties.isEmpty())
            {
                // IFrameResource in Icon
                mIconData.mResources.add(new Resource(getCharacters()));
            }
            else
            {
                mCreativeData.mNonlinearResources.add(new Resource(getCharacters()));
            }
        }

        /**
         * Adds the current URL to the report keyed by the full event name, or creates that report.
         * For example, "progress-10%" and "progress-25%" get separate reports, each named
         * "progress", while other events use the event name as the report name.
         */
        private void parseMapForOnEndTracking(Map<String, TrackingReport> map)
        {
            // VAST Tracking
            TrackingReport trackingEventList =
                map.get(mCreativeData.mTrackingEvent);

            if (trackingEventList == null)
            {
                if (mCreativeData.mTrackingEvent.contains("progress"))
                {
                    trackingEventList =
                        new TrackingReport("progress", getCharacters(),
                                           mAdbreakData.mIdentifier,
                                           mAdvertData.getMediaIdentifier());
                }
                else
                {
                    trackingEventList =
                        new TrackingReport(mCreativeData.mTrackingEvent,
                                           getCharacters(),
                                           mAdbreakData.mIdentifier,
                                           mAdvertData.getMediaIdentifier());
                }

                // The key keeps any offset suffix, which is what keeps different progress offsets
                // apart.
                map.put(mCreativeData.mTrackingEvent, trackingEventList);
            }
            else
            {
                trackingEventList.addTrackingUrl(getCharacters());
            }
        }

        private void parseOnEndInteractiveTracking()
        {
            if (mCreativeData.mInteractiveTracking == null)
            {
                mCreativeData.mInteractiveTracking =
                    new TrackingReport(mCreativeData.mTrackingEvent, getCharacters(),
                                       mAdbreakData.mIdentifier, mAdvertData.getMediaIdentifier());
            }
            else
            {
                mCreativeData.mInteractiveTracking.addTrackingUrl(getCharacters());
            }
        }

        /**
         * Rejects empty or malformed URLs, then sends the URL to a map chosen by event and
         * creative type. Verification events come first, whatever the creative type.
         */
        private void parseOnEndTracking()
        {
            Map<String, TrackingReport> map = null;

            if (TextUtils.isEmpty(getCharacters()))
            {
                YoLog.w(Constant.getLogTag(), "Discarding empty tracking URL");
                return;
            }
            try
            {
                // The URL object is built only to test the format and then discarded. Text without
                // a protocol, such as "example", fails and is reported to the broker.
                new URL(getCharacters());
            }
            catch (MalformedURLException e)
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid tracking URL " + getCharacters());
                mBroker.getParsingErrorsList().add(
                    new ParsingErrors.Error(null, "Invalid tracking URL",
                                              "Bad tracking url:" + getCharacters() + " event:" + mCreativeData.mTrackingEvent));
                return;
            }

            // VAST Tracking
            if (TrackingReport.isValidVerificationEvent(mCreativeData.mTrackingEvent))
            {
                // handle verification events
                map = mAdvertData.mVerificationEvents;
            }
            else if (mAdvertData.mCurrentCreativeType == Creative.CreativeType.LINEAR)
            {
                map = handleEndTrackingForLinear();
            }
            else if (mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION &&
                     TrackingReport.isValidCompanionEvent(mCreativeData.mTrackingEvent))
            {
                // Companion tracking is accepted only for valid companion events. Other events on
                // a companion match no branch and are dropped without a log.
                map = mCreativeData.mTrackingMap;
            }
            else if (mAdvertData.mCurrentCreativeType == Creative.CreativeType.NONLINEAR)
            {
                map = handleEndTrackingForNonLinear();
            }
            // A null map means the event was discarded or already handled as interactive tracking.
            if(map != null)
            {
                parseMapForOnEndTracking(map);
            }
        }

        /**
         * Interactive events go to the single interactive tracking report, and the method returns
         * null so the caller does not also file them in a map. Valid linear events and any event
         * starting with "progress" use the creative tracking map. Legacy names are renamed first.
         */
        private Map<String, TrackingReport> handleEndTrackingForLinear()
        {
            Map<String, TrackingReport> map;
            // The legacy lookup is done first but used only when the event is neither interactive
            // nor linear.
            String legacyEvent = Constant.mLegacyEventMapping.get(mCreativeData.mTrackingEvent);
            if (TrackingReport.isValidInteractiveEvent(mCreativeData.mTrackingEvent))
            {
                // handle interactive events
                parseOnEndInteractiveTracking();
                map = null;
            }
            else if (TrackingReport.isValidLinearEvent(mCreativeData.mTrackingEvent) ||
                     mCreativeData.mTrackingEvent.startsWith("progress"))
            {
                // handle linear events
                map = mCreativeData.mTrackingMap;
            }
            else if (legacyEvent != null)
            {
                // Renaming mTrackingEvent means parseMapForOnEndTracking files the URL under the
                // mapped name instead of the legacy one.
                mCreativeData.mTrackingEvent = legacyEvent;
                map = mCreativeData.mTrackingMap;
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid event : " + mCreativeData.mTrackingEvent);
                map = null;
            }
            return map;
        }

        /**
         * Same as the linear case, without the interactive and progress branches.
         */
        private Map<String, TrackingReport> handleEndTrackingForNonLinear()
        {
            Map<String, TrackingReport> map;
            String legacyEvent = Constant.mLegacyEventMapping.get(mCreativeData.mTrackingEvent);
            if (TrackingReport.isValidNonLinearEvent(mCreativeData.mTrackingEvent))
            {
                // handle nonlinear events
                map = mCreativeData.mTrackingMap;
            }
            else if (legacyEvent != null)
            {
                mCreativeData.mTrackingEvent = legacyEvent;
                map = mCreativeData.mTrackingMap;
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid event : " + mCreativeData.mTrackingEvent);
                map = null;
            }
            return map;
        }

        /**
         * Builds an AdVerification from the verification fields of mAdvertData, then resets those
         * fields so the next Verification element starts empty.
         */
        private void parseOnEndVerification()
        {
            // instantiate ad verification object
            AdVerification adVerification = new AdVerification(mAdvertData, mBroker);
            if (adVerification.isValid())
            {
                mAdvertData.mAdVerifications.add(adVerification);
            }
            else
            {
                YoLog.w(Constant.getLogTag(), "Discarding invalid AdVerification");
            }
            // Fresh containers are assigned instead of emptying the old ones, so the
            // AdVerification just built is not affected by the reset.
            mAdvertData.mVerificationEvents = new HashMap<>(); // VAST Verification events
            mAdvertData.mVerificationResources = new ArrayList<>();
            mAdvertData.mVerificationParameters = null;
        }

        /**
         * Needs both apiFramework and browserOptional from the start tag. Both are nulled either
         * way, so a resource with a missing attribute cannot use the previous resource's values.
         */
        private void parseOnEndJavaScriptResource()
        {
            if (mAdvertData.mVerificationApiFramework != null &&
                mAdvertData.mVerificationBrowserOptional != null)
            {
                // VAST JS resource
                VASTProperty jsResource = new VASTProperty("JavaScriptResource", getCharacters(),
                                                           "apiFramework",
                                                           mAdvertData.mVerificationApiFramework);
                jsResource.addAttribute("browserOptional", mAdvertData.mVerificationBrowserOptional);
                mAdvertData.mVerificationResources.add(jsResource);
            }

            mAdvertData.mVerificationApiFramework = null;
            mAdvertData.mVerificationBrowserOptional = null;
        }

        /**
         * Same pattern as the JavaScript resource, with the type attribute required instead of
         * browserOptional.
         */
        private void parseOnEndExecutableResource()
        {
            // VAST Executable resource
            if (mAdvertData.mVerificationApiFramework != null &&
                mAdvertData.mVerificationResourceType != null)
            {
                VASTProperty executableResource =
                    new VASTProperty("ExecutableResource", getCharacters(),
                                     "apiFramework", mAdvertData.mVerificationApiFramework);
                executableResource.addAttribute("type", mAdvertData.mVerificationResourceType);
                mAdvertData.mVerificationResources.add(executableResource);
            }

            mAdvertData.mVerificationApiFramework = null;
            mAdvertData.mVerificationResourceType = null;
        }

        /**
         * For example, in <Extensions><Extension><A/></Extension></Extensions>, the stack is
         * [Extensions, Extension, A] while A is open. A's end pops A into Extension. Extension's
         * end then finds depth 2, pops Extension into Extensions and leaves extension mode, so
         * Extensions' end is handled by the normal switch.
         */
        private void parseAdvertExtensionsForOnEndDefault(String name)
        {
            List<XmlNode> stack = mAdvertData.mExtensionStack;
            int count = stack.size();

            // Extensions handled specially as dropping back to zero count
            // is the only way to stop parsing them in doc-order XML processing.
            if (count == 2)
            {
                // Pop up to root extensions element, and clear Extension flag
                pop(true, true);
                // Leaving extension mode here is the only way it ends, and it lets the following
                // end tags reach the normal switches again.
                mProcessingAdvertExtensions = false;
            }
            else if ((count > 0) &&
                name.equals(stack.get(count - 1).getName()))
            {
                // Just closing an element, pop that off and place into parent
                pop(true, true);
            }
        }

        /**
         * Same depth logic as for advert extensions, on whichever creative stack is active. The
         * advert extension flag is not touched.
         */
        private void parseCreativeExtensionsForOnEndDefault(String name)
        {
            List<XmlNode> stack;
            if(mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION &&
                    mProcessingInnerCreativeExtensions)
            {
                stack = mCreativeData.mCompanionExtensionStack;
            }
            else
            {
                stack = mCreativeData.mExtensionStack;
            }
            int count = stack.size();

            // Extensions handled specially as dropping back to zero count
            // is the only way to stop parsing them in doc-order XML processing.
            if (count == 2)
            {
                // Pop up to root extensions element
                pop(false, true);
                // Clear creative extension processing flag
                // Note that this does not switch off advert Extension processing
                mProcessingCreativeExtensions = false;
            }
            else if ((count > 0) &&
                name.equals(stack.get(count - 1).getName()))
            {
                // Just closing an element, pop that off and place into parent
                pop(false, true);
            }
        }

        /**
         * Advert extensions are checked first, matching the order used when pushing nodes.
         */
        private void parseOnEndExtensionElement(String name)
        {
            // While in this mode, we are only interested in open / close tags
            if(mProcessingAdvertExtensions)
            {
                parseAdvertExtensionsForOnEndDefault(name);
            }
            else
            {
                parseCreativeExtensionsForOnEndDefault(name);
            }
        }

        /**
         * Removes the top node. With isDefault it nests the node into the node below, which needs
         * at least two entries. Otherwise it stores the node, normally the root, as the advert,
         * companion or creative extensions, picked by the same conditions used when pushing.
         */
        private void pop(boolean isAdvert, boolean isDefault)
        {
            // Pop child off stack, and nest in parent if not zero level
            List<XmlNode> stack;
            if(isAdvert)
            {
                stack = mAdvertData.mExtensionStack;
            }
            else if(mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION &&
                    mProcessingInnerCreativeExtensions)
            {
                stack = mCreativeData.mCompanionExtensionStack;
            }
            else
            {
                stack = mCreativeData.mExtensionStack;
            }
            int count = stack.size();
            XmlNode child = stack.get(count - 1);
            stack.remove(count - 1);

            if (isDefault)
            {
                // Nesting the child into its parent as it closes builds the XmlNode tree
                // bottom-up.
                stack.get(count - 2).addChild(child);
            }
            else
            {
                if(isAdvert)
                {
                    mAdvertData.mExtensions = child;
                }
                else if(mAdvertData.mCurrentCreativeType == Creative.CreativeType.COMPANION &&
                        mProcessingInnerCreativeExtensions)
                {
                    mCreativeData.mCompanionExtensions = child;
                }
                else
                {
                    mCreativeData.mExtensions = child;
                }
            }
        }

        /**
         * Returns "" for null, so callers can use TextUtils.isEmpty and property constructors
         * without null checks.
         */
        private String getCharacters()
        {
            // Returns the XML text that was parsed between the XML tags for the current element
            return mCharacters == null ? "" : mCharacters.trim();
        }

        /**
         * Returns true only when the version compares at or above mMinVASTVersion. A version
         * string that makes Version throw IllegalArgumentException gives false.
         */
        private static boolean checkValidVersion(String inVersion)
        {
            try
            {
                Version version = new Version(inVersion);

                if (version.compareTo(mMinVASTVersion) >= 0)
                {
                    return true;
                }
            }
            catch (IllegalArgumentException iae)
            {
              // If there is a bad version number, fail parsing
            }
            return false;
        }

        /**
         * Adds a creative property only for a non-empty attribute value, so empty attributes leave
         * no entry.
         */
        private void populateCreativeProperty(HashMap<String, String> attributes, String propertyName)
        {
            String value = attributes.get(propertyName);
            if (!TextUtils.isEmpty(value))
            {
                VASTProperty property =
                    new VASTProperty(propertyName, value);
                mCreativeData.mProperties.add(property);
            }
        }

        private void populateNonLinearProperty(HashMap<String, String> attributes, String propertyName)
        {
            populateCreativeProperty(attributes, propertyName);
        }

        /**
         * Properties follow the HashMap's key order, not the attribute order in the document.
         */
        private void populateNonLinearPropertyList(HashMap<String, String> attributes)
        {
            Set<String> keys = attributes.keySet();
            for(String key : keys)
            {
                populateNonLinearProperty(attributes, key);
            }
        }

        private void populateIconProperty(HashMap<String, String> attributes, String propertyName)
        {
            String value = attributes.get(propertyName);
            if (!TextUtils.isEmpty(value))
            {
                VASTProperty property = new VASTProperty(propertyName, value);
                mIconData.mProperties.add(property);
            }
        }

        /**
         * Fills the icon properties. Their non-emptiness is also used as the inside-an-Icon
         * signal.
         */
        private void populateIconPropertyList(HashMap<String, String> attributes)
        {
            Set<String> keys = attributes.keySet();
            for(String key : keys)
            {
                populateIconProperty(attributes, key);
            }
        }

        private void populateCompanionProperty(HashMap<String, String> attributes, String propertyName)
        {
            populateCreativeProperty(attributes, propertyName);
        }

        private void populateCompanionPropertyList(HashMap<String, String> attributes)
        {
            Set<String> keys = attributes.keySet();
            for(String key : keys)
            {
                populateCompanionProperty(attributes, key);
            }
        }

        private void populateInteractiveCreativeProperty(HashMap<String, String> attributes, String propertyName)
        {
            populateCreativeProperty(attributes, propertyName);
        }

        /**
         * Only apiFramework, type and variableDuration are recorded. A missing or empty
         * variableDuration is stored as "false", so this always adds at least one property.
         */
        private void populateInteractiveCreativePropertyList(HashMap<String, String> attributes)
        {
            populateInteractiveCreativeProperty(attributes, "apiFramework");
            populateInteractiveCreativeProperty(attributes, "type");

            // If missing then variableDuration is false
            String value = attributes.get("variableDuration");
            if(TextUtils.isEmpty(value))
            {
                mCreativeData.mProperties.add(new VASTProperty("variableDuration", "false"));
            }
            else
            {
                populateInteractiveCreativeProperty(attributes, "variableDuration");
            }
        }

        /**
         * Writes into mIconClickFallbackImageData, which the IconClickFallbackImage start case
         * creates right before calling the list method.
         */
        private void populateIconClickFallbackImageProperty(HashMap<String, String> attributes,
                                                            String propertyName)
        {
            String value = attributes.get(propertyName);
            if (!TextUtils.isEmpty(value))
            {
                VASTProperty property = new VASTProperty(propertyName, value);
                mIconClickFallbackImageData.mProperties.add(property);
            }
        }

        /**
         * Only width and height are taken from the fallback image's attributes; empty ones are
         * skipped.
         */
        private void populateIconClickFallbackImagePropertyList(HashMap<String, String> attributes)
        {
            populateIconClickFallbackImageProperty(attributes, "width");
            populateIconClickFallbackImageProperty(attributes, "height");
        }
    }

    /**
     * Holds one IconClickFallbackImage between its start and end tags. The handler creates a new
     * instance for each fallback image and sets it to null afterwards.
     */
    private static class IconClickFallbackImageData
    {
        /**
         * Receives only width and height properties, each added only when non-empty.
         */
        private List<VASTProperty> mProperties = new ArrayList<>();
        private String             mStaticResourceCreativeType;
        private Resource           mResource = null;
        private String             mAltText;

        void clear()
        {
            mProperties = new ArrayList<>();
            mResource = null;
            mStaticResourceCreativeType = null;
            mAltText = null;
        }
    }

    /**
     * Holds one Icon's data until the Icon end tag, where an IndustryIcon and its VideoClicks are
     * built from it.
     */
    private static class IconData
    {
        private List<VASTProperty>     mProperties;
        private List<Resource>         mResources;
        private String                 mClickThroughUrl;
        private String mStaticResourceCreativeType;
        private boolean mHTMLResourceEncoded;

        private List<String>           mClickTrackings;
        private List<IconClickFallbackImage> mClickFallbackImages;
        private List<String>           mViewTrackings;

        private IconData()
        {
            mProperties = new ArrayList<>();
            mResources = new ArrayList<>();
            mClickTrackings = new ArrayList<>();
            mClickFallbackImages =  new ArrayList<>();
            mViewTrackings =  new ArrayList<>();
        }

        /**
         * Fresh lists are assigned instead of emptying the old ones, so lists already passed to an
         * IndustryIcon or VideoClicks keep their contents. Emptying mProperties also ends icon
         * detection for resources.
         */
        void clear() {
            mProperties = new ArrayList<>();
            mResources = new ArrayList<>();
            mClickThroughUrl = null;
            mStaticResourceCreativeType = null;
            mClickTrackings = new ArrayList<>();
            mClickFallbackImages =  new ArrayList<>();
            mViewTrackings =  new ArrayList<>();
            mHTMLResourceEncoded = false;
        }
    }
}
