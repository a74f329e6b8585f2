package com.sytezo.frameworks.utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs work on a background thread, then hands its result to a callback on the main thread.
 */
public class TaskRunner {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback<R> {
        void onComplete(R result);
    }

    /**
     * If the work throws, the error is printed and the callback still runs, with null.
     */
    public <R> void execute(Callable<R> callable, Callback<R> callback) {
        new Thread(() -> {
            R result = null;
            try {
                result = callable.call();
            } catch (Exception e) {
                e.printStackTrace();
            }
            final R finalResult = result;
            handler.post(() -> callback.onComplete(finalResult));
        }).start();
    }
}
