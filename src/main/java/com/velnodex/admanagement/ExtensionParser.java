/*
 * Turns an XML string of VAST Extensions or CreativeExtensions, which may be Base64-encoded, into
 * an XmlNode tree. The constructor decodes the text and sets up a pull parser. parse() then walks
 * the parse events and passes each to onStartTag, onInnerText or onEndTag, which share the node
 * stack, the processing flag and the reusable attribute map. The first Extensions or
 * CreativeExtensions element becomes the root, and every element inside an Extension or
 * CreativeExtension is built and attached to its parent when it closes.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;
import android.util.Base64;

import com.velnodex.admanagement.util.YoLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ExtensionParser
{
	XmlPullParser        mParser;
	XmlNode              rootNode;
	List<XmlNode>        mExtensionStack = new ArrayList<>();
	String               mInnerText = Constant.EMPTYSTRING;
	boolean              mProcessing;
	HashMap<String, String> mAttributes;
	String xmlContent;
	
	public ExtensionParser( String xml, boolean xmlEncoded )
	{
		this.xmlContent = xml;
		try
		{
			mAttributes = new HashMap<>( 3 );
			if( xmlEncoded )
			{
				byte[] decodedBytes = decodeToBytes( xml );
				this.xmlContent = new String( decodedBytes, StandardCharsets.UTF_8 );
			}
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			mParser = factory.newPullParser();
			byte[] byteArray = this.xmlContent.getBytes( StandardCharsets.UTF_8 );
			ByteArrayInputStream inputStream = new ByteArrayInputStream( byteArray );
			mParser.setInput( inputStream, "UTF-8" );
		}
		catch( XmlPullParserException | IllegalArgumentException e )
		{
			YoLog.e( Constant.getLogTag(), "Failed to decode extension string" );
		}
	}
	
	byte[] decodeToBytes( String base64Str )
	{
		return Base64.decode( base64Str, Base64.DEFAULT );
	}
	
	XmlNode parse()
	{
		try
		{
			int eventType = mParser.getEventType();
			while( eventType != XmlPullParser.END_DOCUMENT )
			{
				switch( eventType )
				{
					case XmlPullParser.START_TAG:
						onStartTag();
						break;
					case XmlPullParser.TEXT:
						onInnerText();
						break;
					case XmlPullParser.END_TAG:
						onEndTag();
						break;
				}
				eventType = mParser.next();
			}
		}
		catch( Exception e )
		{
			YoLog.e( Constant.getLogTag(), "Failed to parse extension XML" );
		}
		return rootNode;
	}
	
	private void onStartTag()
	{
		for( int i = 0; i < mParser.getAttributeCount(); ++i )
		{
			mAttributes.put( mParser.getAttributeName( i ), mParser.getAttributeValue( i ) );
		}
		XmlNode node = new XmlNode( mParser.getName(), mAttributes );
		if( mProcessing )
		{
			mExtensionStack.add( node );
		}
		else
		{
			if( "Extensions".equals( mParser.getName() ) || "CreativeExtensions".equals( mParser.getName() ) )
			{
				mExtensionStack.add( node );
				if( rootNode == null )
				{
					rootNode = node;
				}
			}
			else if( "Extension".equals( mParser.getName() ) || "CreativeExtension".equals( mParser.getName() ) )
			{
				mProcessing = true;
				mExtensionStack.add( node );
			}
		}
		mAttributes.clear();
	}
	
	private void onEndTag()
	{
		if( mProcessing )
		{
			int count = mExtensionStack.size();
			// Two entries means the stack holds only the root and the open Extension, so the
			// Extension is attached to the root and processing ends. For
			// <Extensions><Extension><A>x</A></Extension></Extensions>, closing A pops it under
			// Extension at size 3, closing Extension pops it under Extensions at size 2, and
			// closing Extensions pops the root with nothing to attach it to.
			if( count == 2 )
			{
				pop( true );
				mProcessing = false;
			}
			else if( count > 0 )
			{
				XmlNode node = mExtensionStack.get( count - 1 );
				if( mParser.getName().equals( node.getName() ) )
				{
					pop( true );
				}
			}
		}
		else if( "Extensions".equals( mParser.getName() ) )
		{
			pop( false );
		}
		mInnerText = Constant.EMPTYSTRING;
	}
	
	private void onInnerText()
	{
		if( !TextUtils.isEmpty( mParser.getText() ) )
		{
			mInnerText = mInnerText + mParser.getText();
			if( mProcessing && !mExtensionStack.isEmpty() && !mInnerText.trim().isEmpty() )
			{
				XmlNode node = mExtensionStack.get( mExtensionStack.size() - 1 );
				node.setInnerText( mInnerText.trim() );
			}
		}
		// The buffer is emptied after every text event, so text never builds up across events, and
		// text made only of whitespace sets nothing.
		mInnerText = Constant.EMPTYSTRING;
	}
	
	private void pop( boolean add )
	{
		int idx = mExtensionStack.size() - 1;
		XmlNode node = mExtensionStack.get( idx );
		mExtensionStack.remove( idx );
		if( add )
		{
			mExtensionStack.get( mExtensionStack.size() - 1 ).addChild( node );
		}
	}
}
