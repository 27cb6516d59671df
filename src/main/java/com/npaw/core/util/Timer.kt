/*
 * Runs a repeating task on its own single-thread scheduled executor and passes each listener the
 * measured time since the previous tick. start, stop and destroy are synchronized. stop cancels
 * the task but keeps the executor for a later start, while destroy shuts it down and drops the
 * listeners.
 */
package com.npaw.core.util

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Calls its listeners every [interval] ms, with the ms passed since the previous call, from [start] until
 * [destroy].
 */
class Timer(listener: TimerEventListener? = null, private val interval: Long) {
    interface TimerEventListener {
        fun onTimerEvent(delta: Long)
    }

    private val listeners = CopyOnWriteArrayList<TimerEventListener>()
    private var executor: ScheduledExecutorService? = null
    private var task: ScheduledFuture<*>? = null
    private var lastTick = 0L

    init {
        listener?.let { listeners.add(it) }
    }

    fun addTimerCallback(listener: TimerEventListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun start() {
        // A running timer ignores start, so a second call neither doubles the ticks nor resets the
        // delta.
        if (task != null) return
        // Resets the reference so the first delta is measured from start.
        lastTick = System.currentTimeMillis()
        val service = executor ?: Executors.newSingleThreadScheduledExecutor().also { executor = it }
        // Fixed delay counts from the end of each run, so slow listeners push later ticks back;
        // e.g. an interval of 1000 ms with listeners taking 200 ms gives deltas near 1200.
        task = service.scheduleWithFixedDelay({
            val now = System.currentTimeMillis()
            val delta = now - lastTick
            lastTick = now
            listeners.forEach { it.onTimerEvent(delta) }
        }, interval, interval, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        // Passing false lets a tick that is already running finish.
        task?.cancel(false)
        task = null
    }

    @Synchronized
    fun destroy() {
        stop()
        executor?.shutdown()
        executor = null
        listeners.clear()
    }
}
