/*
 * Creates AdvertistingIdWorker objects from an app Context and WorkerParameters. get() forwards to
 * the static newInstance(), which calls the worker's constructor directly.
 */
package se.tv4.fotbollskanalen.jobservices;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class AdvertistingIdWorker_Factory {
  public AdvertistingIdWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static AdvertistingIdWorker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AdvertistingIdWorker newInstance(Context appContext,
      WorkerParameters workerParams) {
    return new AdvertistingIdWorker(appContext, workerParams);
  }

  /**
   * Holds the single factory, built once when create() first touches this class.
   */
  private static final class InstanceHolder {
    static final AdvertistingIdWorker_Factory INSTANCE = new AdvertistingIdWorker_Factory();
  }
}
