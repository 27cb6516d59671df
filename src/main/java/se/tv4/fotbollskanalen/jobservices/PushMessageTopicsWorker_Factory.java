/*
 * Creates PushMessageTopicsWorker objects from an app Context and WorkerParameters. get() forwards
 * to the static newInstance(), which calls the worker's constructor directly.
 */
package se.tv4.fotbollskanalen.jobservices;

import android.content.Context;

import androidx.work.WorkerParameters;

public final class PushMessageTopicsWorker_Factory {
  public PushMessageTopicsWorker get(Context appContext, WorkerParameters workerParams) {
    return newInstance(appContext, workerParams);
  }

  public static PushMessageTopicsWorker_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static PushMessageTopicsWorker newInstance(Context appContext,
      WorkerParameters workerParams) {
    return new PushMessageTopicsWorker(appContext, workerParams);
  }

  /**
   * Holds the single factory, built once when create() first loads this holder class.
   */
  private static final class InstanceHolder {
    static final PushMessageTopicsWorker_Factory INSTANCE = new PushMessageTopicsWorker_Factory();
  }
}
