package com.velnodex.admanagement;

import org.json.JSONObject;

public final class AdvertWrapper implements XmlValidation
{
	private final String mIdentifier;
	private final String mCreativeIdentifier;
	private final String mAdSystem;
	private AdvertWrapper mChild;

	/**
	 * Builds the wrapper chain recursively. If any child level fails, the whole chain is dropped
	 * and null is returned.
	 */
	static AdvertWrapper createWrapper(JSONObject wrapperInput)
	{
		if (wrapperInput != null)
		{
			AdvertWrapper wrapper = new AdvertWrapper(wrapperInput.optString("id"), wrapperInput.optString("creativeId"), wrapperInput.optString("AdSystem"));
			JSONObject childInput = wrapperInput.optJSONObject("child");
			if (childInput != null)
			{
				AdvertWrapper child = createWrapper(childInput);
				if (child != null)
					wrapper.setChild(child);
				else
					return null;
			}

			// isValid walks the full chain, so a missing "id" (read as an empty string) at any
			// level rejects this wrapper.
			if (wrapper.isValid()) return wrapper;
		}
		return null;
	}

	AdvertWrapper(String identifier, String creativeIdentifier, String adSystem)
	{
		mIdentifier = identifier;
		mCreativeIdentifier = creativeIdentifier;
		mAdSystem = adSystem;
	}

	/**
	 * Specifies the transcoded ad's ad source name
	 * @return The ad source name
	 */
	public String getAdSystem()
	{
		return mAdSystem;
	}

	/**
	 * If the transcoded ad is part of a multiple level advert wrapping then
	 * the reference to the next level will be returned.
	 * @return The next level wrapper or null if there is none
	 */
	public AdvertWrapper getLineage()
	{
		return mChild;
	}

	/**
	 * A reference to the creative found in the adserver Vast wrapper
	 * @return The creative identifier if defined
	 */
	public String getCreativeIdentifier()
	{
		return mCreativeIdentifier;
	}

	/**
	 * A reference to the transcode inside the adserver Vast wrapper
	 * @return The transcode identifier
	 */
	public String getIdentifier()
	{
		return mIdentifier;
	}

	@Override
	public String toString()
	{
		final StringBuilder logBuilder = new StringBuilder();
		logBuilder.append("Id:");
		logBuilder.append(mIdentifier);
		logBuilder.append(" CreativeId:");
		logBuilder.append(mCreativeIdentifier);
		logBuilder.append(" AdSystem:");
		logBuilder.append(mAdSystem);
		if (mChild != null)
		{
			logBuilder.append("\nChild: ");
			logBuilder.append(mChild.toString());
		}

		return logBuilder.toString();
	}

	void setChild(AdvertWrapper child)
	{
		mChild = child;
	}

	/**
	@exclude
	*/
	@Override
	public boolean isValid()
	{
		// This is a do-while, so this wrapper is checked first and then each descendant. One empty
		// identifier anywhere fails the chain.
		AdvertWrapper wrapper = this;
		do
		{
			if (wrapper.mIdentifier.isEmpty())
				return false;
			wrapper = wrapper.getLineage();
		} while (wrapper != null);

		return true;
	}
}
