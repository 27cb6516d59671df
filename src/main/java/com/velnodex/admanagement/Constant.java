/*
 * Holds the SDK's shared constants: the user-agent string, groups of VAST tracking event names,
 * timing values, analytic payload keys and network error codes. It also has helpers that sort
 * status codes into network failures and HTTP statuses, and that build log tags. Every member is
 * static and the constructor is private, so the class cannot be instantiated from outside.
 */
package com.velnodex.admanagement;

import java.util.Map;

public class Constant
{	
	/**
	 * Uses the JVM's http.agent property when it is set, otherwise a fixed SDK string; the value
	 * is fixed once, when the class is first loaded.
	 */
	public static final String USER_AGENT =
			( System.getProperty("http.agent")  != null )
	        ? System.getProperty("http.agent")
	        : "Velnodex SDK/3.0";
	
	static final String mLinearEvents[] =
		{ "loaded", "start", "firstQuartile", "midpoint"
		, "thirdQuartile", "complete", "progress", "mute", "unmute"
		, "pause", "resume", "rewind", "playerExpand", "playerCollapse"
		, "closeLinear", "skip", "otherAdInteraction"
		};
	
	static final String mCompanionEvents[] = { "creativeView" };
	static final String mVerificationEvents[] = { "verificationNotExecuted" };
	static final String mInteractiveEvents[] = { "interactiveStart" };
	
	static final String mAdBreakEvents[] = { "breakStart", "breakEnd" };

	/**
	 * An event name can belong to more than one group: creativeView, for example, also appears in
	 * the companion and visible lists, and mute appears in both the linear and player-operation
	 * lists.
	 */
	static final String mNonLinearEvents[] =
		{ "creativeView", "mute", "unmute", "pause"
		, "resume", "rewind", "skip", "playerExpand"
		, "playerCollapse", "adExpand", "adCollapse"
		, "minimize", "overlayViewDuration"
		, "acceptInvitation", "close", "otherAdInteraction"
		};
	
	static final Map<String, String> mLegacyEventMapping = // Maps legacy event names to their VAST equivalents
		Map.of
			( "creativeView", "start"
			, "fullscreen", "playerExpand"
			, "exitFullscreen", "playerCollapse"
			, "expand", "playerExpand"
			, "collapse", "playerCollapse"
			);
	
	static final String mTimelineEvents[] =
		{ "start", "firstQuartile", "midpoint", "thirdQuartile"
		, "complete", "progress"
		};
	
	static final String mPlayerOperationEvents[] =
		{ "mute", "unmute", "pause", "resume", "rewind", "playerExpand"
		,"playerCollapse", "closeLinear", "skip"
		};
	
	static final String mVisibleEvents[] = { "creativeView", "close", "interactiveStart" };
	
	public static final int
		DEFAULT_POLLING_DELAY = 11000,
		INTERSEGMENT_TIMEOUT = 2700,
		LEVEL_TOLERANCE = 250,
		MAX_CADENCE = 250,
		REQUEST_TIMEOUT = 5000;
	
	static final int
		ADVERT_START_TIMESLOT = 5,
		EVENT_CUEPOINT_TOL = 10,
		MIN_INTRASEGMENT_TIMEOUT = 2500; // (2.5s)
	
	public static final String EMPTYSTRING = "",
	
	// Analytic payload parameter names
	
		PAYLOADANALYTICURL = "ANALYTICURL",
		PAYLOADHOSTNODE = "HOST",
		PAYLOADLOCATION = "LOCATION",
		PAYLOADMASTERURL = "MASTERURL",
		PAYLOADPAUSEURL = "PAUSEURL",
		PAYLOADPORT = "PORT",
		PAYLOADQS = "QUERYSTRING",
		PAYLOADSCHEME = "SCHEME",
		PAYLOADIDENTIFIER = "SESSIONIDENTIFIER",
		
		HEADER_SDK_VERSION = "Sdk-Version";
	
	
	/** Network response error codes.  Use {@link #getValue()} to obtain the equivalent numeric value. */
	public enum ResponseErrorCode
	{
		NONE,									// (0)
		ERR_MALFORMED_URL,						// (-3)
		ERR_CONNECTION_FAILED,					// (-1)
		ERR_UNRESOLVABLE_HOST,					// (-1)
		ERR_READ_TIMEOUT,						// (-2)
		ERR_READ_STREAM,						// (-2)
		ERR_FALLBACK_URL;						// (-21)
		
		/**
		 * Several codes share one number, so the value cannot be mapped back to a single constant;
		 * NONE has no case and falls through to 0.
		 */
		public int getValue()
		{
			switch( this )
			{
				case ERR_CONNECTION_FAILED:	case ERR_UNRESOLVABLE_HOST:
				{
					return -1;
				}
				case ERR_READ_TIMEOUT:	case ERR_READ_STREAM:
				{
					return -2;
				}
				case ERR_MALFORMED_URL:
				{
					return -3;
				}
				case ERR_FALLBACK_URL:
				{
					return -21;
				}
			}
			
			return 0;
		}
	}
	
	/**
	 * True for the network failure values -1 and -2 and also for any positive value; 0, -3 and -21
	 * give false. For example, ERR_READ_TIMEOUT.getValue() is -2, which passes, while
	 * ERR_MALFORMED_URL gives -3, which fails.
	 */
	static boolean isNetworkResultCode( int statusCode )
	{
		return ( statusCode != 0 ) && ( statusCode > -3 );
	}
	
	static boolean isHTTPResultCode( int statusCode )
	{
		return ( statusCode > 0 );
	}
	
	private Constant()
	{
	}
	
	/** Builds a log tag from the file name, method name and line number of the given stack frame.
	 * @return Appropriately formatted string to use with the YoLog class.
	 */
	public static String getLogTag( int stackIndex )
	{
		// Frame 0 is this method itself and frame 1 is its caller; an index beyond the stack depth
		// throws ArrayIndexOutOfBoundsException.
		StackTraceElement[] stack = new Throwable().fillInStackTrace().getStackTrace();
		
		return "YoAdManagement:" + stack[stackIndex].getFileName() + ":" + stack[stackIndex].getMethodName()
				+ ":" + stack[stackIndex].getLineNumber();
	}
	
	// Index 2 is the frame of the method that called getLogTag()
	public static String getLogTag()
	{
		return getLogTag( 2 );
	}
}
