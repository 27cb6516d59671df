package com.velnodex.admanagement;

/**
 * The playback policy a {@link Session} applies to the user's actions, answered through its
 * {@link PlaybackPolicyHandler}.
 */
public interface PlaybackPolicy
{
    boolean canStop();

    boolean canPause();

    int canSkip();

    long willSeekTo(long requestedPlayhead);

    boolean canChangeVolume(boolean increase);

    boolean canResize(boolean expand);

    boolean canResizeCreative(boolean expand);

    boolean canClickThrough(String uri);
}
