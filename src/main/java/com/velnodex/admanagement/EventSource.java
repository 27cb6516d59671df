package com.velnodex.admanagement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds a set of {@link EventListener}s and notifies each of them of a payload.
 *
 * @param <T> the type of the event payload.
 */
public class EventSource<T>
{
    private final List<EventListener<T>> mListeners = new CopyOnWriteArrayList<>();

    public void addListener(final EventListener<T> listener)
    {
        if (listener != null)
        {
            mListeners.add(listener);
        }
    }

    public boolean hasListeners()
    {
        return !mListeners.isEmpty();
    }

    /**
     * Delivers the payload to every registered listener.
     *
     * @param payload the event payload.
     */
    public void notify(final T payload)
    {
        final Event<T> event = new Event<>(payload);
        for (final EventListener<T> listener : mListeners)
        {
            listener.handle(event);
        }
    }
}
