/*
 * Turns a DASH MPD byte array into a PlaylistPayload by streaming it through a SAX parser. parse
 * rejects empty input and has setupSaxParserFactory switch off external entities. It then feeds
 * the bytes to DashManifestHandler. The handler reads the analytics and pause URLs from the MPD
 * element's attributes. From the Location element's text it records the location, scheme, host,
 * port, query and session identifier, all in one string map. parse returns null on empty input, a
 * configuration failure, any parsing exception or a handler error; otherwise the handler's map
 * becomes the payload.
 */
package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * @exclude
 *
 * Provides functionality to parse a DASH manifest. The DASH manifest is in the form of an XML
 * document. The parser is built on the SAX framework.
 */
public final class DashManifestParser
{
    private DashManifestParser()
    {
        // Empty constructor to prevent instantiation
    }

    /**
     *
     * @param dashManifest the byte array that will be parsed
     * @return an object containing all parsed data
     */
    public static PlaylistPayload parse(byte[] dashManifest)
    {
        // Stays null unless parsing completes and the handler reports no error.
        PlaylistPayload payload = null;

        if (dashManifest == null || dashManifest.length == 0)
        {
            YoLog.e(Constant.getLogTag(), "DASH manifest is empty");
            return null;
        }
        else
        {
            // The byte array is converted to an InputStream
            ByteArrayInputStream is = new ByteArrayInputStream(dashManifest);

            // Create and set up the SAX parser
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            if (!setupSaxParserFactory(parserFactory))
                return null;

            try
            {
                SAXParser parser = parserFactory.newSAXParser();

                DashManifestHandler handler = new DashManifestHandler();

                // Parse the XML document
                parser.parse(is, handler);

                // The error flag is checked after parsing ends, because a malformed Location or
                // missing session identifier only sets the flag and does not stop SAX.
                if (handler.isError())
                    YoLog.e(Constant.getLogTag(), "DASH playlist could not be parsed");
                else
                    payload = handler.createPayload();
            }
            catch(Exception e)
            {
                // Any exception, including malformed XML, is logged and leaves the result null.
                YoLog.e(Constant.getLogTag(), "Failed to parse DASH manifest: ", e);
            }
        }

        return payload;
    }

    /**
     * Sets features on the given factory such that the parser will not load external entities.
     *
     * @return false if the parser configuration failed
     */
    private static boolean setupSaxParserFactory(SAXParserFactory parserFactory)
    {
        try
        {
            parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (SAXNotRecognizedException | SAXNotSupportedException e)
        {
            // An unrecognised or unsupported feature only logs a warning and still returns true,
            // so parsing goes ahead with the factory's defaults; only ParserConfigurationException
            // makes parse give up.
            YoLog.w(Constant.getLogTag(), "Unsupported feature in this parser", e);
        }
        catch (ParserConfigurationException e)
        {
            YoLog.e(Constant.getLogTag(), "Failed to set XML parser configuration: ", e);
            return false;
        }
        return true;
    }

    private static class DashManifestHandler  extends DefaultHandler
    {
        /**
         * Given to every DASH PlaylistPayload as its intersegment timeout.
         */
        private static final int INTER_SEGMENT_TIMEOUT_DASH = 1600;
        /**
         * The yo.js value runs up to the next '&'; the jsessionid value stops at '?' or
         * whitespace.
         */
        private static final Pattern YOJS_LOCATION_PATTERN = Pattern.compile("yo.js=([^&]+)");
        private static final Pattern JSESS_LOCATION_PATTERN = Pattern.compile(";jsessionid=([^?\\s]+)");

        private boolean mError;
        /**
         * Holds the current element's text; it is cleared at each start tag and grown by
         * characters, which SAX may call several times for one text node.
         */
        private final StringBuilder mBuilder = new StringBuilder();
        /**
         * Keys written here are the ones PlaylistPayload and the HLS parser share, such as
         * LOCATION and SESSIONIDENTIFIER.
         */
        private final HashMap<String,String> mData = new HashMap<>();

        PlaylistPayload createPayload()
        {
            return mError ? null : new PlaylistPayload(mData, INTER_SEGMENT_TIMEOUT_DASH);
        }

        boolean isError()
        {
            return mError;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            super.startElement(uri, localName, qName, attributes);

            // Reset the builder
            mBuilder.setLength(0);

            // Element names are compared ignoring case; an absent attribute stores null, which
            // PlaylistPayload later reads as null.
            if (qName.equalsIgnoreCase("MPD"))
            {
                mData.put("ANALYTICURL", attributes.getValue("analytics"));
                mData.put("PAUSEURL", attributes.getValue("livePause"));
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            super.endElement(uri, localName, qName);

            if (qName.equalsIgnoreCase("Location"))
            {
                // Characters are accumulated and made available in the ContentHandler
                String location = mBuilder.toString().trim();
                mData.put("LOCATION", location);
                // Splitting on '?' separates the URL from its query; if there is more than one
                // '?', the array has more than two parts and QUERYSTRING is stored empty.
                String[] locationArr = location.split("\\?");
                try
                {
                    URL url = new URL(locationArr[0]);
                    mData.put("SCHEME", url.getProtocol());
                    mData.put("HOST", url.getHost());
                    // getPort returns -1 when the URL gives no explicit port, and that case is
                    // stored as an empty string.
                    mData.put("PORT", url.getPort() == -1 ? "" : Integer.toString(url.getPort()));
                    mData.put("QUERYSTRING", locationArr.length == 2 ? locationArr[1] : "");

                    Matcher matchSessionId = JSESS_LOCATION_PATTERN.matcher(locationArr[0]);
                    if (matchSessionId.find())
                    {
                        mData.put("SESSIONIDENTIFIER", matchSessionId.group(1));
                    }
                    else
                    {
                        Matcher matchYoJs = YOJS_LOCATION_PATTERN.matcher(locationArr.length == 2 ? locationArr[1] : "");
                        if (matchYoJs.find())
                            mData.put("SESSIONIDENTIFIER", matchYoJs.group(1));
                    }

                    // Without a session identifier from either source, the whole parse is treated
                    // as failed.
                    if (mData.get("SESSIONIDENTIFIER") == null)
                        mError = true;
                }
                catch (MalformedURLException e)
                {
                    YoLog.e(Constant.getLogTag(), "Failed to parse Location element", e);
                    mError = true;
                }
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            super.characters(ch, start, length);
            // Appends rather than replaces, so split chunks of one text node join up before
            // endElement reads them.
            mBuilder.append(ch, start, length);
        }
    }
}
