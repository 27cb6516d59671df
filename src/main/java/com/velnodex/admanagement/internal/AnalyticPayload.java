/*
 * Holds everything parsed from one analytics response, so callers can read ad breaks, actions,
 * pods, avails and stream details in one place. The main constructor takes the three ad-break
 * lists and the action list and wraps each as a read-only view. It copies the stream fields out of
 * a Session.StreamData and hashes the raw payload bytes. Pods and avails are attached afterward
 * through setters. The second constructor builds an empty payload that carries only a fallback
 * URL. equals, hashCode and the summary from toString all read this state.
 */
package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.Action;
import com.velnodex.admanagement.AdBreak;
import com.velnodex.admanagement.Advert;
import com.velnodex.admanagement.Avail;
import com.velnodex.admanagement.Pod;
import com.velnodex.admanagement.Session;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * @exclude
 *
 * Represents all of the fields parsed from an analytic payload. Instances of this class must only
 * be created by a parser.
 */
public final class AnalyticPayload
{
	/**
	 * The lists are read-only views fixed at construction; hasAdBreaks and toString walk all three
	 * ad-break lists, while hasPlaceholderAdBreak looks only at the linear one.
	 */
	private final List<AdBreak> mLinearAdBreaks;
	private final List<AdBreak> mNonLinearAdBreaks;
	private final List<AdBreak> mDisplayAdBreaks;
	private final List<Action> mActions;
	/**
	 * Hash of the raw payload bytes, computed once; it is the only thing equals and hashCode look
	 * at, so payloads built from identical bytes compare equal whatever their parsed contents.
	 */
	private final int mHashCode;

	/**
	 * Filled by populateStreamData during construction, and nothing in this class changes them
	 * afterward.
	 */
	private String mHostNode;
	private String mHostSuffix;
	private String mSessionIdentifier;
	private String mKeepAliveSuffix;
	private String mSdkSuffix;
	private int mStreamDuration;
	private String mFallbackUrl;

	private Date mPdtStart;
	private Date mPdtEnd;
	private Date mPdtInitial;

	/**
	 * Pods and avails start empty and are filled only through setPods and setAvails, so the
	 * getters and toString report none until those are called.
	 */
	private Map<String, Pod> mPods = Collections.EMPTY_MAP;
	private List<Avail> mAvails = Collections.EMPTY_LIST;

	public AnalyticPayload(List<AdBreak> linearAdBreaks,
						   List<AdBreak> nonLinearAdBreaks,
						   List<AdBreak> displayAdBreaks,
						   Session.StreamData streamData,
						   List<Action> actions, byte[] payload)
	{
		mLinearAdBreaks  = Collections.unmodifiableList(linearAdBreaks);
		mNonLinearAdBreaks = Collections.unmodifiableList(nonLinearAdBreaks);
		mDisplayAdBreaks = Collections.unmodifiableList(displayAdBreaks);
		mActions = Collections.unmodifiableList(actions);
		mHashCode = Arrays.hashCode(payload);
		populateStreamData(streamData);
	}

	/**
	 * Builds a payload with no ad breaks, no actions, default stream data and an empty byte array,
	 * carrying only the fallback URL; since every such payload hashes the same input, they all
	 * compare equal to each other.
	 */
	public AnalyticPayload(String fallbackUrl)
	{
		this(Collections.<AdBreak>emptyList(),
				Collections.<AdBreak>emptyList(),
				Collections.<AdBreak>emptyList(),
				new Session.StreamData(),
				Collections.<Action>emptyList(),
				new byte[0]);
		mFallbackUrl = fallbackUrl;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		AnalyticPayload other = (AnalyticPayload) o;
		return mHashCode == other.mHashCode;
	}

	public List<AdBreak> getLinearAdBreaks()
	{
		return mLinearAdBreaks;
	}

	public List<AdBreak> getNonLinearAdBreaks()
	{
		return mNonLinearAdBreaks;
	}

	public List<AdBreak> getDisplayAdBreaks()
	{
		return mDisplayAdBreaks;
	}

	public boolean hasAdBreaks()
	{
		return !(mLinearAdBreaks.isEmpty() && mNonLinearAdBreaks.isEmpty() && mDisplayAdBreaks.isEmpty());
	}

	/**
	 * Returns true at the first linear break whose status is SCHEDULED, and false for an empty
	 * list; non-linear and display breaks are never checked.
	 */
	public boolean hasPlaceholderAdBreak()
	{
		for(AdBreak adBreak : mLinearAdBreaks)
			if (adBreak.getStatus() == AdBreak.AdBreakStatus.SCHEDULED)
				return true;

		return false;
	}

	/**
	 * A payload counts as usable only with a positive stream duration and a host node and host
	 * suffix that are both non-null and non-empty.
	 */
	public boolean isValid()
	{
		String hostNode = getHostNode();
		String hostSuffix = getHostSuffix();
		return getStreamDuration() > 0 && hostNode != null && !hostNode.isEmpty() && hostSuffix != null && !hostSuffix.isEmpty();
	}

	public String getHostNode()
	{
		return mHostNode;
	}

	public String getHostSuffix()
	{
		return mHostSuffix;
	}

	public Date getPdtInitial()
	{
		return mPdtInitial;
	}

	public Date getPdtStart()
	{
		return mPdtStart;
	}

	public Date getPdtEnd()
	{
		return mPdtEnd;
	}

	public String getSessionIdentifier()
	{
		return mSessionIdentifier;
	}

	public int getStreamDuration()
	{
		return mStreamDuration;
	}

	public String getKeepAliveSuffix()
	{
		return mKeepAliveSuffix;
	}

	public String getSdkSuffix()
	{
		return mSdkSuffix;
	}

	@Override
	public int hashCode()
	{
		return mHashCode;
	}

	public List<Action> getActions()
	{
		return mActions;
	}

	public String getFallbackUrl()
	{
		return mFallbackUrl;
	}

	/**
	 * Assumes that the Map passed into this method is immutable.
	 */
	public void setPods(Map<String, Pod> pods)
	{
		// Stores the reference as given, unlike the constructor's lists, which are wrapped
		// read-only.
		this.mPods = pods;
	}

	public Map<String, Pod> getPods()
	{
		return mPods;
	}

	public List<Avail> getAvails()
	{
		return mAvails;
	}

	public void setAvails(List<Avail> avails)
	{
		// Stored as given, with no read-only wrapper.
		mAvails = avails;
	}

	@Override
	public String toString()
	{
		return toString(true);
	}

	/**
	 * Builds a multi-line summary: counts first, then host, duration and PDT dates when
	 * includeStreamInfo is true, then each ad break followed by its adverts, then avails, pods and
	 * actions, each of these last three only when non-empty.
	 */
	public String toString(boolean includeStreamInfo)
	{
		StringBuilder results = new StringBuilder("\n--------------- ANALYTIC PARSING SUMMARY ---------------\n");
		results.append(" * Number of Pods: ")
			   .append(mPods.size() )
			   .append("\n * Number of Avails: ")
			   .append(mAvails.size())
			   .append("\n * Number of Actions: ")
			   .append(mActions.size())
			   .append("\n * Number of linear ad breaks: ")
			   .append(mLinearAdBreaks.size())
			   .append("\n * Number of nonlinear ad breaks: ")
			   .append(mNonLinearAdBreaks.size())
			   .append("\n * Number of display ad breaks: ")
			   .append(mDisplayAdBreaks.size())
			   .append("\n");

		if (includeStreamInfo)
		{
			// A null host suffix prints as nothing, while a null host node is appended by
			// StringBuilder as the text null.
			results.append(" * Host: ")
				   .append(mHostNode)
				   .append(mHostSuffix == null ? "" : mHostSuffix)
				   .append("\n * Stream duration: ")
				   .append(mStreamDuration)
				   .append("ms\n")
				   .append(getPdtString());
		}

		results.append(" * Adbreak data: \n");
		for (AdBreak adBreak : mLinearAdBreaks)
		{
			results.append(adBreak.toString());
			for (Advert advert : adBreak.getAdverts())
				results.append(advert.toString());
		}

		for (AdBreak adBreak : mNonLinearAdBreaks)
		{
			results.append(adBreak.toString());
			for (Advert advert : adBreak.getAdverts())
				results.append(advert.toString());
		}

		for (AdBreak adBreak : mDisplayAdBreaks)
		{
			results.append(adBreak.toString());
			for (Advert advert : adBreak.getAdverts())
				results.append(advert.toString());
		}

		if (!mAvails.isEmpty())
		{
			results.append(" * Avail data: ")
				   .append(mAvails.size())
				   .append("\n");
			for (Avail avail : mAvails)
				results.append(avail.toString());
		}

		if (!mPods.isEmpty())
		{
			results.append(" * Pod data: ")
				   .append(mPods.size())
				   .append("\n");
			for (Map.Entry<String, Pod> podEntry : mPods.entrySet())
			{
				Pod pod = podEntry.getValue();
				// Map entries with a null pod are skipped rather than printed.
				if(pod != null)
					results.append(pod.toString());
			}
		}

		if (!mActions.isEmpty())
		{
			results.append(" * Action data: ")
				   .append(mActions.size())
				   .append("\n");
			for (Action action : mActions)
				results.append(action.toString());
		}

		results.append("\n--------------- END PARSING SUMMARY ----------------\n");
		return results.toString();
	}

	/**
	 * Each PDT date that is null is written as the word null so the line always has all three
	 * labels.
	 */
	private String getPdtString()
	{
		return new StringBuilder(" * pdtStart: ")
			.append(mPdtStart != null ? mPdtStart.toString() : "null")
			.append(" pdtEnd: ")
			.append(mPdtEnd != null ? mPdtEnd.toString() : "null")
			.append(" pdtInitial: ")
			.append(mPdtInitial != null ? mPdtInitial.toString() : "null")
			.append("\n")
			.toString();
	}

	/**
	 * Called only from the main constructor, so the fallback constructor gets whatever a default
	 * StreamData returns.
	 */
	private void populateStreamData(Session.StreamData streamData)
	{
		mSessionIdentifier = streamData.getSessionIdentifier();
		mStreamDuration = streamData.getDuration();
		mHostNode = streamData.getHostNode();
		mHostSuffix = streamData.getHostSuffix();
		mPdtInitial = streamData.getPdtInitial();
		mPdtStart = streamData.getPdtStart();
		mPdtEnd = streamData.getPdtEnd();
		mKeepAliveSuffix = streamData.getKeepAliveSuffix();
		mSdkSuffix = streamData.getSdkSuffix();
	}
}
