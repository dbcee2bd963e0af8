// Stand-in for com.google.android.gms.tasks.Tasks (Play services, not served): makes and awaits Task results.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
    private Tasks() { }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        return new Task<>(null, e);
    }

    /** The link's calls finish before they return, so this only hands back the outcome. */
    public static <T> T await(Task<T> task) throws ExecutionException {
        // Unlike Play services, allows the main thread.
        if (!task.isSuccessful()) {
            throw new ExecutionException(task.getException());
        }
        return task.getResult();
    }
}
