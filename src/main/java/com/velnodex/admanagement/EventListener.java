package com.velnodex.admanagement;

/**
 * Receives the {@link Event}s raised by an operation or an {@link EventSource}.
 *
 * @param <T> the type of the event payload.
 */
public interface EventListener<T>
{
    void handle(Event<T> event);
}
