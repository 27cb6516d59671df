/*
 * Base type for insertion point conditions: a Type tag plus nested subConditions.
 */
package com.velmenix.pulse;

import java.util.List;

abstract class Condition {
    List<Condition> subConditions;
    /**
     * AdRequester casts to PropertyCondition when this is PLAYBACK_POSITION, so the tag must match
     * the subclass.
     */
    Type type;

    public enum Type {
        ON_BEFORE_CONTENT,
        ON_CONTENT_END,
        ON_PAUSE,
        PLAYBACK_POSITION,
        PLAYBACK_TIME,
        TIME_SINCE_LINEAR
    }
}
