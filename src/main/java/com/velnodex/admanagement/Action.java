package com.velnodex.admanagement;

import com.velnodex.admanagement.util.ConversionUtils;

import org.json.JSONObject;

/**
 *
 * Action represents ad break action data.
 *
 */
final public class Action implements XmlValidation {

    /**
     * Non-positive durations are rejected by isValid only for TRUNCATE_BREAK and
     * RECALIBRATE_BREAK; REMOVE_POD accepts any duration.
     */
    final long mDuration;
    final ActionType mType;
    /**
     * -1 means no offset was given. Only the two-argument constructor sets it, and toString leaves
     * it out while it is -1.
     */
    long mTimeOffset = -1L;
    String mVelnodexId;

    enum ActionType {
        REMOVE_POD,
        TRUNCATE_BREAK,
        RECALIBRATE_BREAK,
        UNKNOWN_ACTION;

        static ActionType getActionType(String type) {

            // Any string not listed here, including the empty string that optString returns for a
            // missing key, maps to UNKNOWN_ACTION, which isValid rejects.
            switch (type) {
                case "removePod":
                    return ActionType.REMOVE_POD;

                case "truncateBreak":
                    return ActionType.TRUNCATE_BREAK;

                case "recalibrateBreak":
                    return ActionType.RECALIBRATE_BREAK;

                default:
                    return ActionType.UNKNOWN_ACTION;
            }
        }
    }

    Action(ActionType type, long duration, String velnodexId) {
        mType = type;
        mDuration = duration;
        mVelnodexId = velnodexId;
    }

    public static Action createAction(JSONObject action) {

        if (action == null) {
            return null;
        }

        String type = action.optString("type");
        String duration = action.optString("duration");
        String velnodexId = action.optString("velnodexId");

        Action actionObj = new Action(ActionType.getActionType(type), ConversionUtils.timeStringtoMillis(duration), velnodexId);

        // Callers get null both for a null input and for an action that fails isValid, so a null
        // result must be handled.
        return (actionObj.isValid()) ? actionObj : null;
    }

    /**
     * Creates a truncate break {@link Action}.
     * @param timeOffset    time offset of the action.
     * @param duration      duration of the action.
     */
    Action(long timeOffset, long duration) {
        // mVelnodexId stays null for actions built this way.
        mTimeOffset = timeOffset;
        mDuration = duration;
        mType = ActionType.TRUNCATE_BREAK;
    }

    String getVelnodexId() {

        return mVelnodexId;
    }

    /**
     * Gets the time offset at which this action occurs.
     * 
     * @return The time offset in milliseconds
     */
    long getTimeOffset() {

        return mTimeOffset;
    }

    /**
     * Gets the duration of the action in milliseconds.
     * 
     * @return The action duration in milliseconds
     */
    public long getDuration() {

        return mDuration;
    }

    /**
     * Gets the type of the action.
     * 
     * @return The {@link ActionType} instance
     */
    ActionType getType() {

        return mType;
    }

    @Override
    public boolean isValid() {

        if ((ActionType.TRUNCATE_BREAK.equals(mType) || ActionType.RECALIBRATE_BREAK.equals(mType)) && mDuration <= 0) {
            return false;
        }

        if (ActionType.UNKNOWN_ACTION.equals(mType)) {
            return false;
        }

        return true;
    }

    @Override 
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%n--- Action ---%n Id:%s type:%s", mVelnodexId, mType.toString()));

        if (mType != ActionType.REMOVE_POD) {
            sb.append(", duration:");
            sb.append(mDuration);
        }
        if (mTimeOffset != -1L) {
            sb.append(", timeOffset:");
            sb.append(mTimeOffset);
        }
        sb.append("\n");

        return sb.toString();
    }
}
