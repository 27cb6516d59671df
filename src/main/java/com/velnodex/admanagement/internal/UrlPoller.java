package com.velnodex.admanagement.internal;

import com.velnodex.admanagement.Constant;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.util.YoLog;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * @exclude
 *
 * Polls a URL on a thread of its own and hands each response, with its round trip time, to a
 * {@link PayloadConsumer}. Once started it polls at once and then every
 * {@link Constant#DEFAULT_POLLING_DELAY} milliseconds until stopped.
 */
public final class UrlPoller
{
	public enum PollerType
	{
		ANALYTIC_POLLER,
		PAUSE_POLLER
	}

	private final String mUrl;
	private final PayloadConsumer mConsumer;
	private final int mTimeout;
	private final PollerType mType;
	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> mPolling;

	public UrlPoller(String url, PayloadConsumer consumer, int timeoutMs, PollerType type)
	{
		mUrl = url;
		mConsumer = consumer;
		mTimeout = timeoutMs;
		mType = type;
	}

	/** Starts polling repeatedly, unless already polling. */
	public synchronized void start()
	{
		if (mPolling == null && !mExecutor.isShutdown())
		{
			YoLog.d(4, Constant.getLogTag(), mType + " start: " + mUrl);
			mPolling = mExecutor.scheduleWithFixedDelay(this::poll, 0, Constant.DEFAULT_POLLING_DELAY, TimeUnit.MILLISECONDS);
		}
	}

	/** Stops polling repeatedly. */
	public synchronized void stop()
	{
		if (mPolling != null)
		{
			YoLog.d(4, Constant.getLogTag(), mType + " stop");
			mPolling.cancel(false);
			mPolling = null;
		}
	}

	/** Polls once, now. */
	public void request()
	{
		try
		{
			mExecutor.execute(this::poll);
		}
		catch (RejectedExecutionException e)
		{
			YoLog.w(Constant.getLogTag(), mType + " has been shut down");
		}
	}

	/** Stops polling and releases the poller's thread. */
	public synchronized void shutdown()
	{
		stop();
		mExecutor.shutdownNow();
	}

	private void poll()
	{
		final long start = System.currentTimeMillis();
		HttpConnection.get(new HttpRequest(mUrl, mTimeout), event ->
				mConsumer.accept(event.getPayload(), (int) (System.currentTimeMillis() - start)));
	}
}
