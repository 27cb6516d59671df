package com.velmenix.pulse;

/**
 * Receives the log items emitted by the Pulse SDK.
 */
public interface LogListener {

    /**
     * called whenever Pulse SDK needs to log.
     * @param item the log item
     */
    public void onLog(LogItem item);
}
