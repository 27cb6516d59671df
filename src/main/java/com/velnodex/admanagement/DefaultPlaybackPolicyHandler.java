/*
 * Default playback policy that answers permission questions by session mode alone and ignores
 * position and ad breaks. In LIVE mode pausing is refused, skipping returns -1 and a seek goes to
 * the requested position. In VOD and any other mode pausing is allowed, skipping returns 0 and a
 * seek stays at the current position. Stopping, volume, resize and click-through are allowed in
 * every mode, and the notification methods do nothing.
 */
package com.velnodex.admanagement;

import java.util.List;

class DefaultPlaybackPolicyHandler implements PlaybackPolicyHandler
{
	private Session.SessionMode mSessionMode = null;
	
	DefaultPlaybackPolicyHandler( Session.SessionMode sm )
	{
		setSessionMode( sm );
	}
	
	@Override
	public void setSessionMode( Session.SessionMode sm )
	{
		mSessionMode = sm;
	}
	
	@Override
	public boolean canStop( long position, List<AdBreak> adBreaks )
	{
		// Every path returns true, but the switch still throws NullPointerException if the mode
		// was set to null.
		switch( mSessionMode )
		{
			case VOD:
			case LIVE:
			{
				return true;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean canPause( long position, List<AdBreak> adBreaks )
	{
		switch( mSessionMode )
		{
			case LIVE:
			{
				return false;
			}
			
			case VOD:
			default:
			{
				return true;
			}
		}
	}
	
	@Override
	public int canSkip( long position, List<AdBreak> adBreaks, long skipTime )
	{
		switch( mSessionMode )
		{
			case LIVE:
			{
				// Fast Forward not allowed
				return -1;
			}
			
			case VOD:
			default:
			{
				return 0;
			}
		}
	}
	
	@Override
	public long willSeekTo( long position, List<AdBreak> adBreaks, long seekTo )
	{
		switch( mSessionMode )
		{
			// Live sessions follow the requested seek target. VOD returns the current position, so
			// for position 30000 and seekTo 90000 the result is 30000.
			case LIVE:
			{
				return seekTo;
			}
			
			case VOD:
			default:
			{
				return position;
			}
		}
	}
	
	@Override
	public boolean canChangeVolume( boolean volume, long position, List<AdBreak> adBreaks )
	{
		// Allowed in all cases.
		switch( mSessionMode )
		{
			case VOD:
			case LIVE:
			{
				return true;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean canResize( boolean resize, long position, List<AdBreak> adBreaks )
	{
		// Allowed in all cases.
		switch( mSessionMode )
		{
			case VOD:
			case LIVE:
			{
				return true;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean canResizeCreative( boolean resize, long position, List<AdBreak> adBreaks )
	{
		// Allowed in all cases.
		switch( mSessionMode )
		{
			case VOD:
			case LIVE:
			{
				return true;
			}
		}
		
		return true;
	}
	
	@Override
	public  boolean canClickThrough( String creativeIdentifier, long position, List<AdBreak> adBreaks )
	{
		switch( mSessionMode )
		{
			case VOD:
			case LIVE:
				return true;
		}
		
		return true;
	}
	
	@Override
	public void didSeek( long oldPosition, long newPosition, List<AdBreak> adBreaks )
	{
	
	}
	
	@Override
	public void didSkip( long oldPosition, long newPosition, List<AdBreak> adBreaks )
	{
	
	}
	
	@Override
	public void setPlaybackMode( Session.PlaybackMode playbackMode ) { }
}
