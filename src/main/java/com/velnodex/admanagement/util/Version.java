/*
 * Parses a dotted version string, such as "4.2", into integer parts and orders versions part by
 * part. The constructor checks the trimmed text against the dotted-number pattern, keeps that
 * trimmed text and splits it into an int array that compareTo walks.
 */
package com.velnodex.admanagement.util;

import java.util.Arrays;

/**
 * A dotted version number such as a VAST version "4.2", compared number by number.
 */
public final class Version implements Comparable<Version>
{
    private final String mVersion;
    private final int[] mParts;

    /**
     * @throws IllegalArgumentException if the version is null or not dotted numbers.
     */
    public Version(final String version)
    {
        if (version == null || !version.trim().matches("\\d+(\\.\\d+)*"))
        {
            throw new IllegalArgumentException("Invalid version: " + version);
        }
        mVersion = version.trim();
        mParts = Arrays.stream(mVersion.split("\\.")).mapToInt(Integer::parseInt).toArray();
    }

    public String get()
    {
        return mVersion;
    }

    @Override
    public int compareTo(final Version other)
    {
        // Missing parts count as zero, so "4.2" equals "4.2.0". Parts compare as numbers, not
        // text, so "4.10" ranks above "4.9".
        for (int i = 0; i < Math.max(mParts.length, other.mParts.length); i++)
        {
            final int mine = i < mParts.length ? mParts[i] : 0;
            final int theirs = i < other.mParts.length ? other.mParts[i] : 0;
            if (mine != theirs)
            {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }

    @Override
    public String toString()
    {
        return mVersion;
    }
}
