/*
 * Immutable description of an icon's click fallback image: height and width properties,
 * alternative text and an optional image resource. The factory builds it from JSON and returns
 * null unless it has alt text or a usable resource.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.CustomStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public final class IconClickFallbackImage implements XmlValidation
{
	private final List<VASTProperty> 	mProperties;
	private final String				mAltText;
	private final Resource				mResource;
	
	public List<VASTProperty> getProperties()
	{
		return Collections.unmodifiableList( mProperties );
	}
	
	public VASTProperty getProperty( String property )
	{
		// Scans the list in order and returns the first property with exactly that name, or null.
		for( VASTProperty prop : mProperties )
		{
			if( prop.getName().equals( property ) )
			{
				return prop;
			}
		}
		return null;
	}
	
	public Resource getResource()
	{
		return  mResource;
	}
	
	public String getAltText()
	{
		return  mAltText;
	}
	
	@Override
	public String toString()
	{
		StringBuilder csb = new StringBuilder();
		if( !mProperties.isEmpty() )
		{
			csb.append( "\nIconClickFallbackImage Properties: " );
		}
		for( VASTProperty property : mProperties )
		{
			csb.append( "\n" );
			csb.append( CustomStringBuilder.toIndentedString( property ) );
		}
		
		csb.append( "\nAlt Text: " );
		csb.append( CustomStringBuilder.toIndentedString(  mAltText ) );
		
		if( mResource != null )
		{
			csb.append( "\nIcon Resource: " );
			csb.append( CustomStringBuilder.toIndentedString( mResource ) );
		}
		return csb.toString();
	}
	
	IconClickFallbackImage( List<VASTProperty> list, String altText, Resource res)
	{
		// A null list becomes an immutable empty list.
		mProperties = list == null ? Collections.emptyList() : list;
		mAltText = altText;
		mResource = res;
	}
	
	static IconClickFallbackImage createIconClickFallbackImage( JSONObject jsonObject )
	{
		List<VASTProperty> properties= new ArrayList<>();
		// Height and width are always added, as empty strings when the JSON lacks them.
		properties.add( new VASTProperty( "height",  jsonObject.optString( "height" )) );
		properties.add( new VASTProperty( "width",   jsonObject.optString( "width" )) );
		
		Resource res = new Resource( jsonObject.optString( "data" ), null );
		// The fallback flag is set before the validity check, and a resource that fails isValid is
		// dropped instead of kept.
		res.setFallbackImage( true );
		res =  res.isValid() ? res : null;
		
		IconClickFallbackImage iconClickFallbackImage= new IconClickFallbackImage( properties, jsonObject.optString( "altText" ), res );
		return iconClickFallbackImage.isValid() ? iconClickFallbackImage : null;
	}
	
	@Override
	public boolean isValid()
	{
		// Valid when either alt text or a resource is present; a missing altText key reads as
		// empty, so it counts as absent.
		return !( TextUtils.isEmpty( mAltText ) && mResource == null );
	}
}
