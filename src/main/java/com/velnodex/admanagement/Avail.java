/*
 * Parses an avail from JSON and, once resolved, turns it into adverts staged on an ad break.
 * createAvail checks the required input fields, builds the avail and validates it. resolve first
 * aligns the start offset to the break and then creates linear adverts from the pod starting at
 * that offset. It appends creative fillers and then slate fillers after those adverts and stages
 * them all on the break. Finally it marks the avail resolved, so repeat calls only log.
 */
package com.velnodex.admanagement;

import android.text.TextUtils;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.JSONUtil;
import com.velnodex.admanagement.util.YoLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
* Represents an avail.
*/
public class Avail implements XmlValidation
{
	private String mVelnodexId;
	private String mBreakId;
	private String mPodId;
	/**
	 * Start of the avail. adjustStartTime may move it to the break start or past the end of the
	 * last advert already on the break.
	 */
	private long mTimeOffset;
	private long mDuration;
	/**
	 * Starts as an empty list so it is set even when the input is null.
	 */
	private List<String> mAdIds;
	private JSONArray mSlates;
	private JSONArray mCreatives;
	private boolean mEmpty;
	/**
	 * Set only at the end of a resolve that got past its guards.
	 */
	private boolean mResolved;

	/**
	@exclude
	*/
	public Avail(JSONObject availInput)
	{
		mAdIds = Collections.emptyList();
		if (availInput != null)
		{
			mVelnodexId = availInput.optString("velnodexId");
			mBreakId = availInput.optString("break");
			mPodId = availInput.optString("pod");
			// timeOffset gets an explicit default of 0, while duration relies on the converter's
			// own default.
			mTimeOffset = ConversionUtils.timeStringtoMillis(availInput.optString("timeOffset"), 0);
			mDuration = ConversionUtils.timeStringtoMillis(availInput.optString("duration"));
			mAdIds = JSONUtil.toListOfString(availInput.optJSONArray("ads"));

			JSONObject fillerInput = availInput.optJSONObject("filler");
			// Fillers are optional; without a filler object both arrays stay null, and isValid and
			// toString allow for that.
			mCreatives = (fillerInput != null) ? fillerInput.optJSONArray("creatives") : null;
			mSlates = (fillerInput != null) ? fillerInput.optJSONArray("slates") : null;
			mEmpty = availInput.optBoolean("empty");
		}
	}

	/**
	@exclude
	*/
	public static Avail createAvail(JSONObject avail)
	{
		// The input must be non-null, because isValidInput reads from it directly.
		if (!isValidInput(avail)) return null;

		final Avail newAvail = new Avail(avail);
		if (newAvail.isValid()) return newAvail;

		return null;
	}
	/**
	@exclude
	*/
	static boolean isValidInput(JSONObject inputAvail)
	{
		// optString returns an empty string for a missing key, so a missing key and an empty value
		// both fail. Example: an input with break and timeOffset but no duration is rejected.
		return
			!"".equals(inputAvail.optString("break"))
			&& !"".equals(inputAvail.optString("timeOffset"))
			&& !"".equals(inputAvail.optString("duration"));
	}

	/**
	@exclude
	*/
	@Override
	public boolean isValid()
	{
		// An empty avail needs only a non-empty id. Any other avail needs at least one ad id,
		// creative or slate. Example: no ads, zero creatives and two slates is valid.
		if (mEmpty)
			return !TextUtils.isEmpty(mVelnodexId);
		else if (mAdIds.isEmpty() && (mCreatives == null || (mCreatives != null && mCreatives.length() <= 0)) && (mSlates == null || (mSlates != null && mSlates.length() <= 0)))
			return false;
		return true;
	}

	/**
	@exclude
	*/
	void resolve(AdBreak adBreak, Pod pod)
	{
		// A second resolve would stage the adverts again, so the flag turns repeat calls into a
		// logged no-op.
		if (mResolved)
		{
			YoLog.w(Constant.getLogTag(), "Avail already resolved: " + mVelnodexId);
			return;
		}

		// Pod may be null here; then no linear adverts are created and only fillers are staged.
		if (adBreak == null || mBreakId == null || mPodId == null)
		{
			YoLog.w(Constant.getLogTag(), "Invalid data to resolve");
			return;
		}

		// Id mismatches are only logged, and resolution continues either way.
		if (!TextUtils.isEmpty(mPodId) && pod != null)
		{
			if (!mBreakId.equals(adBreak.getVelnodexId()) || !mPodId.equals(pod.getVelnodexId()))
			{
				YoLog.w(Constant.getLogTag(), "ID mismatch, Break: " + adBreak.getIdentifier() + "(" + adBreak.getVelnodexId() + ") Pod: " + pod.getVelnodexId() + "(" + mPodId + ")");
			}
			else if (!adBreak.getPodIds().contains(pod.getVelnodexId()))
			{
				YoLog.w(Constant.getLogTag(), "Avail(" + mVelnodexId + ") declares Pod(" + mPodId + ") that is not listed in Break("
				    + adBreak.getVelnodexId() + ") Pods: " + adBreak.getPodIds());
			}
		}
		else
		{
			YoLog.w(Constant.getLogTag(), "No pod Id specified for avail, computing filler");
		}
		YoLog.d(256, Constant.getLogTag(), "Resolving: " + this.toString());

		// Must run before creating adverts, because mTimeOffset is passed as their start.
		adjustStartTime(adBreak);

		List<Advert> localAdverts = new ArrayList<Advert>();
		if (pod != null)
		{
			YoLog.d(256, Constant.getLogTag(), "Creating adverts:");
			List<Advert> podAdverts = pod.createLinearAdverts(mAdIds, mTimeOffset, adBreak.mMacros);
			localAdverts.addAll(podAdverts);
			YoLog.d(256, Constant.getLogTag(), "Created " + podAdverts.size() + " adverts");
		}

		// Fillers are added after the pod adverts, so they start where the last pod advert ends.
		resolveFillers(localAdverts, adBreak.getBroker());
		adBreak.stageAdverts(localAdverts);
		// Runs after staging, so the newly staged adverts are included.
		AdBreak.adjustDurationToLastAdvert(adBreak);
		mResolved = true;
		// Only a single-avail break gets its status set to resolved here.
		if (AdBreak.Category.SINGLEAVAIL.equals(adBreak.getCategory()))
		{
			adBreak.setStatus(AdBreak.AdBreakStatus.RESOLVED);
		}
		//Add break to parser errors if invalid.
		if (!adBreak.isValid())
		{
			adBreak.createParsingErrors(adBreak.getInputData(), adBreak.getBroker());
		}
	}

	/**
	@exclude
	*/
	List<Advert> createFiller(JSONArray creatives, long startTime, int sequence, AnalyticBroker analyticBroker)
	{
		// Writes offset and sequence into each creative JSON object in place, so the caller's
		// array is changed. A creative that fails to build does not advance the time or the
		// sequence. Example: startTime 30000, sequence 3, durations 10000 and 5000 give offsets
		// 30000 and 40000 and sequences 3 and 4.
		List<Advert> adverts = new ArrayList<Advert>();
		if (creatives != null)
		{
			for (int i = 0; i < creatives.length(); i++)
			{
				JSONObject creative = creatives.optJSONObject(i);
				try
				{
					creative.put("offset", startTime);
					creative.put("sequence", sequence);
				}
				catch(JSONException e)
				{
					// A failed put is only logged, and building the advert is still attempted.
					YoLog.e(Constant.getLogTag(), "Error when creating filler: " + creative.optString("velnodexId"));
				}
				Advert modelAd = Advert.createFillerAdvert(creative, analyticBroker);
				if (modelAd != null)
				{
					adverts.add(modelAd);
					startTime += creative.optInt("duration");
					sequence++;
				}
			}
		}
		return adverts;
	}

	private void resolveFillers(List<Advert> localAdverts, AnalyticBroker analyticBroker)
	{
		YoLog.d(256, Constant.getLogTag(), "Creating creative filler:");
		// With no pod adverts, the fillers start at the avail offset with sequence 1.
		long startTime = mTimeOffset;
		int sequence = 1;

		Advert lastAdvert = (localAdverts.isEmpty()) ? null : localAdverts.get(localAdverts.size() - 1);
		if (lastAdvert != null)
		{
			sequence = lastAdvert.getSequence() + 1;
			startTime = lastAdvert.getStart() + lastAdvert.getDuration();
		}
		List<Advert> creativeFillers = createFiller(mCreatives, startTime, sequence, analyticBroker);
		localAdverts.addAll(creativeFillers);
		YoLog.d(256, Constant.getLogTag(), "Created " + creativeFillers.size() + " creative filler assets");

		YoLog.d(256, Constant.getLogTag(), "Creating slate filler:");
		// Recomputed so that slates follow any creative fillers just added. Example: last advert
		// start 20000, duration 15000, sequence 2 means slates begin at 35000 with sequence 3.
		lastAdvert = (localAdverts.isEmpty()) ? null : localAdverts.get(localAdverts.size() - 1);
		if (lastAdvert != null)
		{
			sequence = lastAdvert.getSequence() + 1;
			startTime = lastAdvert.getStart() + lastAdvert.getDuration();
		}
		List<Advert> slateFillers = createFiller(mSlates, startTime, sequence, analyticBroker);
		localAdverts.addAll(slateFillers);
		YoLog.d(256, Constant.getLogTag(), "Created " + slateFillers.size() + " slate filler assets");
	}

	/**
	@exclude
	*/
	void adjustStartTime(AdBreak adBreak)
	{
		if (adBreak == null)
			return;
		// A single-avail break always moves the avail to the break start, whatever the parsed
		// offset was.
		if (adBreak.getCategory() == AdBreak.Category.SINGLEAVAIL)
		{
			YoLog.d(256, Constant.getLogTag(), "SAB: aligning Avail start(" + mTimeOffset + ") to Break start(" + adBreak.getStart() + ")");
			mTimeOffset = adBreak.getStart();
		}
		else if (adBreak.getCategory() == AdBreak.Category.MULTIAVAIL)
		{
			// In a multi-avail break, an avail before the break start is pulled up to it.
			// Otherwise it is pushed to the end of the last advert already on the break. Example:
			// break start 60000 and offset 55000 give 60000; offset 70000 with the last advert
			// ending at 75000 gives 75000. Other categories are left unchanged.
			if (mTimeOffset < adBreak.getStart())
			{
				YoLog.w(Constant.getLogTag(), "MAB: first Avail start(" + mTimeOffset + ") precedes Break start(" + adBreak.getStart() + "), adjusting to align");
				mTimeOffset = adBreak.getStart();
			}
			else
			{
				List<Advert> adverts = adBreak.getAdverts();
				if (!adverts.isEmpty() && mTimeOffset < adverts.get(adverts.size() - 1).getEnd())
				{
					YoLog.w(Constant.getLogTag(), "MAB: Avails are overlapping, adjusting Avail start(" + mTimeOffset + ") to last Avail end(" + adverts.get(adverts.size() -1).getEnd() + ")");
					mTimeOffset = adverts.get(adverts.size() - 1).getEnd();
				}
			}
		}
	}

	/**
	@exclude
	*/
	@Override
	public String toString()
	{
		final StringBuilder assetMetadata = new StringBuilder();

		// Empty avails are marked EMPTY in the header line.
		assetMetadata.append(String.format("%n--- Avail ---%n velnodexId:%s, breakId:%s, podId:%s, start:%d, duration:%d %s%n", mVelnodexId, mBreakId, mPodId, mTimeOffset, mDuration, ismEmpty() ? "EMPTY" : ""));
		if (mCreatives != null && mCreatives.length() > 0)
		{
			for (int i = 0; i < mCreatives.length(); i++)
			{
				final JSONObject creative = mCreatives.optJSONObject(i);
				assetMetadata.append(String.format(" - Creative filler:%s, duration:%s%n", creative.optString("velnodexId"), creative.optString("duration")));
			}
		}
		if (mSlates != null && mSlates.length() > 0)
		{
			for (int i = 0; i < mSlates.length(); i++)
			{
				final JSONObject slate = mSlates.optJSONObject(i);
				// segments comes from optInt, so a slate without that field shows 0.
				assetMetadata.append(String.format(" - Slate filler:%s, duration:%s, segments:%d%n", slate.optString("velnodexId"), slate.optString("duration"), slate.optInt("segments")));
			}
		}
		return assetMetadata.toString();
	}

	/**
	@exclude
	*/
	String getVelnodexId()
	{
		return mVelnodexId;
	}

	/**
	@exclude
	*/
	String getBreakId()
	{
		return mBreakId;
	}

	/**
	@exclude
	*/
	String getPodId()
	{
		return mPodId;
	}

	/**
	@exclude
	*/
	long getTimeOffset()
	{
		return mTimeOffset;
	}

	/**
	@exclude
	*/
	long getDuration()
	{
		return mDuration;
	}

	/**
	@exclude
	*/
	List<String> getAdIds()
	{
		return mAdIds;
	}

	/**
	@exclude
	*/
	JSONArray getSlates()
	{
		return mSlates;
	}

	/**
	@exclude
	*/
	JSONArray getCreatives()
	{
		return mCreatives;
	}

	/**
	@exclude
	*/
	boolean ismEmpty()
	{
		return mEmpty;
	}

	/**
	@exclude
	*/
	boolean isResolved()
	{
		return mResolved;
	}
}
