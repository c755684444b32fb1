// Stand-in for Google Play services' Task: a result that arrives later; success listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnSuccessListener<? super T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;

    /** Completes the task and tells the waiting listeners. */
    public synchronized void setResult(T result) {
        this.result = result;
        complete = true;
        for (OnSuccessListener<? super T> l : listeners) {
            main.post(() -> l.onSuccess(result));
        }
        listeners.clear();
    }

    public synchronized Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        if (complete) {
            main.post(() -> listener.onSuccess(result));
        } else {
            listeners.add(listener);
        }
        return this;
    }
}
