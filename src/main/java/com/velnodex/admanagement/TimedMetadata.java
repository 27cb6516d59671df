package com.velnodex.admanagement;

import com.velnodex.admanagement.util.ConversionUtils;
import com.velnodex.admanagement.util.YoLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Immutable record of one timed metadata item read from an ID3 chunk, ordered by playhead. equals
 * and hashCode include the playhead, but isDuplicate ignores it.
 */
@Deprecated
public final class TimedMetadata implements Comparable<TimedMetadata>
{

    /**
     * Position of an item within its segment. mOrder gives the sequence START (0) < MID (1) < END
     * (2), and mKey is the single-letter code used in the metadata.
     */
    enum TypeWithinSegment
    {
        END("E", 2), MID("M", 1), START("S", 0);

        private final int mOrder;
        private final String mKey;

        /**
         * Filled once in the static block below. An unknown or null key finds nothing, so
         * getForKey returns null.
         */
        private static final Map<String, TypeWithinSegment> KEY_MAP = new HashMap<String, TypeWithinSegment>();

        static
        {
            // Map each key to its type for lookup.
            TypeWithinSegment[] lWiths = TypeWithinSegment.values();

            for (TypeWithinSegment with : lWiths)
            {
                KEY_MAP.put(with.getKey(), with);
            }
        }

        String getKey()
        {
            return mKey;
        }

        static TypeWithinSegment getForKey(String value)
        {
            return KEY_MAP.get(value);
        }

        TypeWithinSegment(String aKey, int anOrder)
        {
            mKey = aKey;
            mOrder = anOrder;
        }

        /**
         * True only when this type comes strictly after aType, so START after START or MID after
         * MID gives false. A null aType counts as having no predecessor.
         */
        boolean isInSequence(TypeWithinSegment aType)
        {
            // If no type has been provided for comparison then we always
            // describe the current one as successor.
            if (aType == null)
            {
                return true;
            }

            return (mOrder > aType.mOrder);
        }

        /**
         * Mid items can repeat within a segment, so callers need to know when both sides are MID.
         * The offset then decides their order.
         */
        boolean isEqualMidType(TypeWithinSegment aType)
        {
            if (aType == null)
            {
                return false;
            }

            return (mOrder == 1 && aType.mOrder == 1);
        }

    }

    private final String mMediaId;
    private final long mOffset;
    private final int mSegmentCount;
    private final int mSegmentNumber;
    private final long mPlayhead;
    private final long mTimestamp;

    private final TypeWithinSegment mTypeWithinSegment;

    /**
     * Create {@link TimedMetadata} object from encoded metadata provided in ID3 Chunk.
     * 
     * @param aMediaId
     *            Media identifier from Media Timeline
     * @param aSequence
     *            Formatted identifier of format '<segment number:segment count>'
     * @param aType
     *            Type of metadata contained in this item - START / MID / END
     * @param anOffset
     *            Offset in seconds of metadata within segment
     * @param aPlayhead
     *            Offset in milliseconds of segment within Timeline
     * @return Instance of TimedMetadata containing these details if they can be parsed
     */
    public static TimedMetadata createFromMetadata(String aMediaId,
                                                   String aSequence,
                                                   String aType,
                                                   String anOffset,
                                                   long aPlayhead)
    {
        // The type is resolved first. A missing or unknown key rejects the whole item before
        // anything else is parsed.
        TypeWithinSegment lType =
            TypeWithinSegment.getForKey(TimedMetadata.decodeString(aType));

        if (null == lType)
        {
            YoLog.e(Constant.getLogTag(), "Failed to interpret ytyp");
            return null;
        }

        // Expected as "number:count", e.g. "2:5" gives segment 2 of 5. split drops trailing empty
        // parts, so "2:" has one part and is rejected.
        String[] aSequenceParts = TimedMetadata.decodeString(aSequence).split(":");
        if (aSequenceParts.length != 2)
        {
            YoLog.e(Constant.getLogTag(), "Failed to interpret yseq");
            return null;
        }

        int lSegNumber = TimedMetadata.getIntegerFromString(aSequenceParts[0]);
        int lSegCount = TimedMetadata.getIntegerFromString(aSequenceParts[1]);

        // getIntegerFromString returns 0 on failure, so a literal 0 is rejected the same as
        // unparseable text. Segment numbering therefore starts at 1.
        if (0 == lSegNumber || 0 == lSegCount)
        {
            YoLog.e(Constant.getLogTag(), "Failed to interpret yseq");
            return null;
        }

        // The offset arrives in seconds and is stored in milliseconds, e.g. "1.5" becomes 1500.
        // When no float is obtained, the offset stays 0 and the item is still accepted.
        Float lOffset = ConversionUtils.toFloat(TimedMetadata.decodeString(anOffset));

        int lMillisecondOffset = 0;

        if (lOffset != null)
        {
            lMillisecondOffset = Math.round(lOffset * 1000);
        }

        // This check comes after parsing. A playhead of 0 is allowed; only negative values are
        // rejected.
        if (aPlayhead < 0)
        {
            YoLog.w(Constant.getLogTag(), "Invalid playhead provided:" + aPlayhead);
            return null;
        }

        TimedMetadata lTimedMetadata =
            new TimedMetadata(aMediaId,
                              lSegNumber,
                              lSegCount,
                              lType,
                              lMillisecondOffset,
                              aPlayhead);
        return lTimedMetadata;
    }

    /**
     * Remove invalid prefix character(s) to allow valid parsing
     * 
     * @param aStringToDecode
     * @return Valid string for parsing
     */
    private static String decodeString(String aStringToDecode)
    {
        String lRetValue = aStringToDecode;
        if (aStringToDecode != null && aStringToDecode.length() > 0)
        {
            // Only a single leading character with value 3 is stripped. Any other first character,
            // or a second one, is kept.
            if (aStringToDecode.charAt(0) == 3)
            {
                lRetValue = aStringToDecode.substring(1);
            }
        }

        return lRetValue;
    }

    /**
     * Convert String to int without an exception thrown if the parsing fails
     * 
     * @param aString
     * @return int value, 0 if failed to convert
     */
    private static int getIntegerFromString(final String aString)
    {
        int lRetValue = 0;

        try
        {
            // Any parse failure, including null or empty input, yields 0. Callers rely on 0 as the
            // failure marker.
            lRetValue = Integer.parseInt(aString);
        }
        catch (Exception exception)
        {
            return lRetValue;
        }

        return lRetValue;
    }

    private TimedMetadata(String aMediaId,
                          int aSegmentNumber,
                          int aSegmentCount,
                          TypeWithinSegment aTypeWithinSegment,
                          long anOffset,
                          long aPlayhead)
    {
        // The media id is decoded here, not in the factory, so every instance stores the stripped
        // form. A null id stays null.
        mMediaId = TimedMetadata.decodeString(aMediaId);
        mOffset = anOffset;
        mSegmentCount = aSegmentCount;
        mSegmentNumber = aSegmentNumber;
        mPlayhead = aPlayhead;

        // Wall-clock creation time. It is not part of equals, hashCode or isDuplicate.
        mTimestamp = System.currentTimeMillis();

        mTypeWithinSegment = aTypeWithinSegment;

        // Logged only after every field is assigned, so toString sees the complete state.
        YoLog.d(16, Constant.getLogTag(), this.toString());
    }

    /**
     * Gets the media Id associated with the media segment.
     * 
     * @return mediaId
     */
    public final String getMediaId()
    {
        return mMediaId;
    }

    /**
     * Gets the offset within a segment of a particular metadata object.
     * 
     * @return the offset
     */
    public final long getOffset()
    {
        return mOffset;
    }

    /**
     * Gets count of segments associated with the encapsulating media segment.
     * 
     * @return the count of segments for the media segment
     */
    public final int getSegmentCount()
    {
        return mSegmentCount;
    }

    /**
     * Gets the segment number from within a set for a timed event.
     * 
     * @return the segment number
     */
    public final int getSegmentNumber()
    {
        return mSegmentNumber;
    }

    /**
     * Gets 'Playhead' associated with this metadata in milliseconds.
     * 
     * @return playhead in milliseconds
     */
    public final long getPlayhead()
    {
        return mPlayhead;
    }

    /**
     * Gets the metadata type associated with this metadata object.
     * 
     * @return segmentKey Key description of the metadata object
     */
    public final String getType()
    {
        return mTypeWithinSegment.getKey();
    }

    /**
     * Determine if a metadata object is functionally the same as this metadata object.
     * 
     * @param aTimedMetadata
     * @return true if this is a duplicate of the specified object
     */
    public boolean isDuplicate(final TimedMetadata aTimedMetadata)
    {
        // Compares media id, segment number and count, type and offset, but not playhead or
        // timestamp. The same tag seen again at another playhead therefore counts as a duplicate.
        boolean lRetValue = aTimedMetadata != null;

        // Determine if the metadata shares the same media ID.
        lRetValue = lRetValue && mMediaId.equals(aTimedMetadata.mMediaId);

        // Determine if the metadata occurs within the same segment of a media
        // sequence
        lRetValue = lRetValue && mSegmentNumber == aTimedMetadata.mSegmentNumber;

        // Determine if the metadata is declared as part of the same segment set
        lRetValue = lRetValue && mSegmentCount == aTimedMetadata.mSegmentCount;

        // Determine if the metadata has the same type within the segment.
        lRetValue = lRetValue && mTypeWithinSegment == aTimedMetadata.mTypeWithinSegment;

        // Determine if the metadata is associated with the same offset within
        // the segment.
        lRetValue = lRetValue && mOffset == aTimedMetadata.mOffset;

        return lRetValue;
    }

    /*
     * Methods for onward consumption, but concealed to all but the interface package.
     */

    TypeWithinSegment getTypeWithinSegment()
    {
        return mTypeWithinSegment;
    }

    boolean isFirstInSegment()
    {
        return mTypeWithinSegment == TypeWithinSegment.START;
    }

    boolean isLastInSegment()
    {
        return mTypeWithinSegment == TypeWithinSegment.END;
    }

    boolean isFirstInSequence()
    {
        return isFirstInSegment() && isFirstSegment();
    }

    /**
     * Determine if ID3 metadata is positioned within a segment in the correct order in regards to
     * whether it is indicated as being at the start, midpoint or end of a segment. If the ID3
     * metadata is declared in another media segment then it must be the first in its sequence.
     * 
     * @param aTimedMetadata
     *            The metadata to compare against this item.
     * @return true if this element be considered part of the sequence.
     */
    boolean isInSequence(TimedMetadata aTimedMetadata)
    {
        // Null means there is no previous item, so this one is accepted. With the same media id, a
        // later segment number is accepted even if segments in between were skipped. Within one
        // segment, the type order must advance, or both items are MID and this offset is larger.
        // For example, after 2:5 MID at 500, 2:5 MID at 800 is accepted and 2:5 START is not. With
        // a different media id, only the START item of segment 1 is accepted.
        boolean lRetValue = true;

        if (aTimedMetadata == null)
        {
            return lRetValue;
        }

        if (mMediaId.equals(aTimedMetadata.mMediaId))
        {
            int lSegmentComparison =
                mSegmentNumber - aTimedMetadata.mSegmentNumber;

            if (lSegmentComparison == 0)
            {
                // Evaluate whether dealing with sequential items in media.
                // Also allow for potential for mid segment metadata items out
                // of order.
                lRetValue =
                    mTypeWithinSegment.isInSequence(aTimedMetadata.mTypeWithinSegment) ||
                        (mTypeWithinSegment.isEqualMidType(aTimedMetadata.mTypeWithinSegment) && mOffset > aTimedMetadata.mOffset);
            }
            else
            {
                // A lower segment number than the previous item is out of sequence.
                lRetValue = lSegmentComparison > 0;
            }
        }
        else
        {
            lRetValue = isFirstInSequence();
        }
        return lRetValue;
    }

    boolean isLastInSequence()
    {
        return isLastInSegment() && isLastSegment();
    }

    boolean isFirstSegment()
    {
        return mSegmentNumber == 1;
    }

    boolean isLastSegment()
    {
        // Segment numbers run from 1 to the count, so the last segment is where they are equal.
        return mSegmentNumber == mSegmentCount;
    }

    long getTimestamp()
    {
        return mTimestamp;
    }

    @Override
    public int compareTo(TimedMetadata aMetadata)
    {
        // Orders by playhead alone. Two items at the same playhead compare as 0 even when equals
        // is false.
        return Double.compare(mPlayhead, aMetadata.mPlayhead);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        // Uses the same fields as equals, excluding the timestamp. Both methods must change
        // together.
        int lResult = 39122 + ((mMediaId == null) ? 0 : mMediaId.hashCode());
        lResult = prime * lResult + (int)(mOffset ^ (mOffset >>> 32));
        lResult = prime * prime * lResult + mSegmentCount;
        lResult = prime * lResult + mSegmentNumber;
        lResult = prime * lResult + (int)(mPlayhead ^ (mPlayhead >>> 32));
        lResult = prime * lResult + ((mTypeWithinSegment == null) ? 0 : mTypeWithinSegment.hashCode());
        return lResult;
    }

    @Override
    public boolean equals(Object aObject)
    {
        if (aObject == null)
        {
            return false;
        }

        if (this == aObject)
        {
            return true;
        }

        if (getClass() != aObject.getClass())
        {
            return false;
        }

        TimedMetadata lOther = (TimedMetadata)aObject;

        if (mMediaId == null)
        {
            if (lOther.mMediaId != null)
                return false;
        }
        else
        {
            if (!mMediaId.equals(lOther.mMediaId))
            {
                return false;
            }
        }

        if (mOffset != lOther.mOffset)
        {
            return false;
        }

        if (mSegmentCount != lOther.mSegmentCount)
        {
            return false;
        }

        if (mSegmentNumber != lOther.mSegmentNumber)
        {
            return false;
        }

        if (mPlayhead != lOther.mPlayhead)
        {
            return false;
        }

        if (mTypeWithinSegment != lOther.mTypeWithinSegment)
        {
            return false;
        }

        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder aStringBuilder = new StringBuilder();

        aStringBuilder.append("Metadata [ @");
        aStringBuilder.append(mPlayhead);
        aStringBuilder.append(" / ");
        aStringBuilder.append(mMediaId);
        aStringBuilder.append(" / ");
        aStringBuilder.append(mSegmentNumber);
        aStringBuilder.append(":");
        aStringBuilder.append(mSegmentCount);
        aStringBuilder.append(" / ");
        aStringBuilder.append(mTypeWithinSegment);
        aStringBuilder.append(":");
        aStringBuilder.append(mOffset);
        aStringBuilder.append(" ]");

        return aStringBuilder.toString();
    }
}
