package com.velnodex.admanagement;

import java.util.ArrayList;
import java.util.List;

/** The errors a Session collects, in the order they occurred.
 *
 * @param <E> the type of error held.
 */
public abstract class SessionErrors<E extends SessionErrors.Error> {

	private final List<E> mErrors = new ArrayList<>();

	public abstract static class Error {
		private final long mUtcTimestamp = System.currentTimeMillis();

		/**
		 * @return the time the error occurred, in milliseconds since the epoch (UTC).
		 */
		public long getUtcTimestamp() {
			return mUtcTimestamp;
		}

		public abstract String toJsonString();

		@Override
		public String toString() {
			return toJsonString();
		}
	}

	public synchronized void add(final E error) {
		mErrors.add(error);
	}

	public synchronized boolean isEmpty() {
		return mErrors.isEmpty();
	}

	public synchronized void clear() {
		mErrors.clear();
	}

	/**
	 * @return a copy of the errors collected so far.
	 */
	public synchronized List<E> copy() {
		return new ArrayList<>(mErrors);
	}
}
