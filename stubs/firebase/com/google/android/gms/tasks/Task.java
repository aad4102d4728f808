/*
 * Stand-in for Google Play services' Task, part of the Firebase Cloud Messaging stand-in under
 * stubs/firebase (FCM's client ships as AARs and needs Google's servers). Only the members the app
 * calls: a task that has already completed with its result.
 */
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public boolean isSuccessful() {
        return true;
    }

    public TResult getResult() {
        return result;
    }

    /** The task is already complete, so the listener runs at once. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
