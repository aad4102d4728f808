/*
 * Stand-in for Google Play services' Task, part of the Firebase Cloud Messaging stand-in under
 * stubs/firebase (FCM's client ships as AARs and needs Google's servers). Only the members the app
 * calls: a task that is already complete, with a result or a failure.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult result;
    private final Exception failure;

    public Task(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public boolean isSuccessful() {
        return failure == null;
    }

    public TResult getResult() {
        if (failure != null) throw new IllegalStateException(failure);
        return result;
    }

    /** The task is already complete, so the listener runs at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
