package com.velnodex.admanagement;

/**
 * An event carrying a payload, delivered to an {@link EventListener}.
 *
 * @param <T> the type of the payload.
 */
public class Event<T>
{
    private final T mPayload;

    public Event(final T payload)
    {
        mPayload = payload;
    }

    /**
     * @return the payload this event carries.
     */
    public T getPayload()
    {
        return mPayload;
    }

    @Override
    public String toString()
    {
        return "Event(" + mPayload + ")";
    }
}
