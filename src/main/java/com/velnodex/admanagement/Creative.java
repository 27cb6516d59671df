/*
 * Base class for VAST creatives, holding the fields every kind shares: ad and creative
 * identifiers, sequence, API framework, universal ad IDs, ad parameters and extensions. Static
 * helpers read a creative's JSON object into a CreativeData bundle, and the package-private
 * constructor copies the shared fields out of that bundle. CreativeData also carries linear,
 * non-linear, companion and interactive fields that this constructor does not read, and its clear
 * and clearAll methods reset it for reuse.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;
import com.velnodex.admanagement.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Creative implements XmlValidation, CreativeEventHandler
{
	private 	final String 				mAdvertId;
	VideoClicks									mVideoClicks;
	private		final String 				mId;
	private		List<VASTProperty> 			mUniversalAdIds;
	private 	final int 					mSequence;
	VASTProperty								mAdParameters;
	XmlNode 									mExtensions;
	Map<String, TrackingReport>					mTrackingMap;
	AnalyticBroker mBroker;
	private 	boolean 					mNonLinear;
	private		final String 				mApiFramework;
	
	public String getAdvertIdentifier()
	{
		return mAdvertId;
	}
	
	public VASTProperty getAdParameters()
	{
		return mAdParameters;
	}
	
	public List<VASTProperty> getUniversalAdIds()
	{
		return mUniversalAdIds;
	}
	
	public XmlNode getExtensions()
	{
		return mExtensions;
	}
	
	public String getCreativeIdentifier()
	{
		return mId;
	}
	
	public int getSequence()
	{
		return mSequence;
	}
	
	public String getApiFramework()
	{
		return mApiFramework;
	}
	
	public boolean isNonLinear()
	{
		return mNonLinear;
	}
	
	public void setNonLinear( boolean nonLinear )
	{
		mNonLinear = nonLinear;
	}
	
	@Override
	public String toString()
	{
		// The first line uses the platform line separator (%n) but later lines use a plain
		// newline; a universal ID list that is non-null but empty still prints its header.
		StringBuilder csb = new StringBuilder();
		csb.append( String.format( "%n - Id:%s AdId:%s Sequence:%d", mId, mAdvertId, mSequence ) );
		
		if( mAdParameters != null )
		{
			csb.append( "\n - AdParameters:\n" );
			csb.append( CustomStringBuilder.toIndentedString( mAdParameters ) );
		}
		
		if( mUniversalAdIds != null )
		{
			csb.append( "\n - UniversalAdIds:" );
			for( VASTProperty uaid : mUniversalAdIds )
			{
				csb.append( "\n" );
				csb.append( CustomStringBuilder.toIndentedString( uaid ) );
			}
		}
		
		if( mExtensions != null )
		{
			csb.append( "\n - CreativeExtensions:\n" );
			csb.append( CustomStringBuilder.toIndentedString( mExtensions ) );
		}
		
		return csb.toString();
	}
	
	Creative( CreativeData cd )
	{
		// Null or empty identifiers become the empty string, so the getters for these two fields
		// never return null.
		mAdvertId = TextUtils.isEmpty( cd.mAdvertId ) ? Constant.EMPTYSTRING : cd.mAdvertId;
		mId = TextUtils.isEmpty( cd.mId ) ? Constant.EMPTYSTRING : cd.mId;
		// Copies the list so later changes to the bundle's list do not reach this creative; a null
		// list here would throw NullPointerException.
		mUniversalAdIds = new ArrayList<>( cd.mUniversalAdIds );
		mSequence = cd.mSequence;
		mAdParameters = cd.mAdParameters;
		mExtensions = cd.mExtensions;
		mNonLinear = false;
		mApiFramework = cd.mApiFramework;
	}
	
	/**
	 * Stores the given list itself, unlike the constructor, which copies it.
	 */
	void setUniversalAdIds( List<VASTProperty> universalAdIds )
	{
		mUniversalAdIds = universalAdIds;
	}
	
	void setExtensions( XmlNode extensions )
	{
		mExtensions = extensions;
	}
	
	static CreativeData prepareCreativeData( JSONObject jsonCreative )
	{
		CreativeData cd = new CreativeData();
		// optString yields the empty string and optInt yields 0 for missing keys, so a missing
		// identifier or framework becomes empty, not null, and a missing sequence becomes 0.
		cd.mAdvertId = jsonCreative.optString( "adId" );
		cd.mId = jsonCreative.optString( "id" );
		cd.mSequence = jsonCreative.optInt( "sequence" );
		cd.mApiFramework = jsonCreative.optString( "apiFramework" );
		cd.mUniversalAdIds = createUniversalAdIds( jsonCreative.optJSONArray( "universalAdIds" ) );
		cd.mClickThroughCustoms = JSONUtil.toListOfString( jsonCreative.optJSONArray( "customClicks" ) );
		cd.mClickThroughTrackings = JSONUtil.toListOfString( jsonCreative.optJSONArray( "clickTrackings" ) );
		cd.mClickThroughUrl = jsonCreative.optString( "clickThrough" );
		cd.mExtensions = XmlNode.createXmlNode( jsonCreative.optString( "extensions" ) );
		
		return cd;
	}
	
	static List<VASTProperty> createUniversalAdIds( JSONArray uaIds )
	{
		// Returns an empty list, never null, when the array is absent, and skips entries that are
		// not JSON objects. For [{"data":"abc","idRegistry":"r"}, 5] the result holds one
		// UniversalAdId property built from "abc" and "r".
		List<VASTProperty> list = new ArrayList<>();
		
		if( uaIds != null )
		{
			for( int i = 0; i < uaIds.length(); i++ )
			{
				JSONObject uaIdObject = uaIds.optJSONObject( i );
				
				if( uaIdObject != null )
				{
					String data = uaIdObject.optString( "data" );
					String idRegistry = uaIdObject.optString( "idRegistry" );
					
					VASTProperty uaId = new VASTProperty
						( "UniversalAdId", data, "idRegistry", idRegistry );
					
					list.add( uaId );
				}
			}
		}
		
		return list;
	}
	
	static VASTProperty createAdParameters( JSONObject json )
	{
		// Returns null when no JSON object is given; otherwise a missing data or xmlEncoded key
		// becomes an empty string.
		VASTProperty adParams = null;
		
		if( json != null )
		{
			String data = json.optString( "data" );
			String xmlEncoded = json.optString( "xmlEncoded" );
			
			adParams = new VASTProperty( "AdParameters", data, "xmlEncoded", xmlEncoded );
		}
		
		return adParams;
	}
	
	enum CreativeType
	{
		NONE,
		COMPANION,
		LINEAR,
		NONLINEAR,
	}
	
	static class CreativeData
	{
		String mAdvertId;
		String mId;
		int mSequence;
		
		String mUniversalAdIdRegistry;
		List<VASTProperty> mUniversalAdIds = new ArrayList<>();
		
		// Extensions
		XmlNode mExtensions;
		List<XmlNode> mExtensionStack = new ArrayList<>();
		
		// Linear / NonLinear
		VideoClicks mVideoClicks;
		String mClickThroughUrl;
		List<String> mClickThroughTrackings = new ArrayList<>(), mClickThroughCustoms = new ArrayList<>();
		List<Resource> mNonlinearResources = new ArrayList<>();
		String 							mDuration;
		Map<String, TrackingReport>		mTrackingMap = new HashMap<>();
		
		TrackingReport mInteractiveTracking;
		List<IndustryIcon> 				mIcons = new ArrayList<>();
		XmlNode 						mCompanionExtensions;
		VASTProperty mAdParameters;
		String 							mICSource;
		String							mApiFramework;
		String							mCurrentAssetUri;
		String							mAltText;
		List<InteractiveCreative>		mInteractiveCreatives = new ArrayList<>();
		JSONArray mIconsJSONArray;
		JSONObject mInteractiveJSONObject;
		final List<XmlNode> mCompanionExtensionStack = new ArrayList<>();
		
		boolean	mHTMLResourceEncoded;
		String mTrackingEvent;
		String mStaticResourceCreativeType;
		
		String mSkipOffset;
		List<VASTProperty> mProperties = new ArrayList<>();
		
		/**
		 * Resets the creative's identity fields as well as everything clear resets, ready for a
		 * new creative.
		 */
		void clearAll()
		{
			mAdvertId 	= null;
			mId         = null;
			mSequence   = 0;
			mUniversalAdIds 	= new ArrayList<>();
			mUniversalAdIdRegistry = null;
			mExtensionStack 	= new ArrayList<>();
			mExtensions = null;
			clear();
		}
		
		/**
		 * Lists and the tracking map are replaced with new instances rather than emptied, so a
		 * collection already handed to another object keeps its contents. Neither this method nor
		 * clearAll touches mVideoClicks, mApiFramework, mIconsJSONArray, mInteractiveJSONObject or
		 * mCompanionExtensionStack, so those carry over between uses.
		 */
		void clear()
		{
			mClickThroughUrl  				= null;
			mClickThroughTrackings 			= new ArrayList<>();
			mClickThroughCustoms 			= new ArrayList<>();
			mNonlinearResources 			= new ArrayList<>();
			mDuration = null;
			mTrackingMap = new HashMap<>();
			mInteractiveTracking = null;
			mIcons = new ArrayList<>();
			mCurrentAssetUri    = null;
			mSkipOffset 		= null;
			mAdParameters 		= null;
			mStaticResourceCreativeType = null;
			mTrackingEvent 		= null;
			mHTMLResourceEncoded = false;
			mAltText 			= null;
			mCompanionExtensions 	= null;
			mICSource 			= null;
			mProperties			= new ArrayList<>();
			mInteractiveCreatives = new ArrayList<>();
		}
	}
}
