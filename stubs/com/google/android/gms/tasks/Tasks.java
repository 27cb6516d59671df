// Stand-in for Google Play services' Tasks (play-services-tasks, not served by any registry here).
// A stand-in task is already complete, so awaiting it gives its result or throws its exception at once.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> TResult await(Task<TResult> task) throws ExecutionException {
        if (!task.isSuccessful()) throw new ExecutionException(task.getException());
        return task.getResult();
    }
}
