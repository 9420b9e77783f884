/*
 * Runs work on a worker thread and delivers every callback on the given Handler's thread. execute
 * posts to the Handler, which runs onPreExecute and then hands doInBackground to a shared cached
 * thread pool. The worker posts the result back, so onPostExecute or onCancelled runs on the
 * Handler's thread. Cancelling only sets a flag: it does not stop doInBackground, and it only
 * decides which final callback receives the result.
 */
package com.telnolin.android.internal.utils;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs doInBackground on a worker thread and every other callback on the given Handler:
 * onPreExecute first, then onProgressUpdate for each publishProgress, then onPostExecute, or
 * onCancelled when the task was cancelled.
 */
public abstract class IkarusAsyncTask<Params, Progress, Result> {

    /**
     * Shared by all tasks; a cached pool creates threads as needed and reuses idle ones, so
     * several tasks can run doInBackground at once.
     */
    public static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public final Handler handler;
    /**
     * Checked only when the result is delivered, so a cancel made at any time before that delivery
     * runnable runs gives onCancelled.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Set by the first execute, so one task object runs at most once.
     */
    public final AtomicBoolean executed = new AtomicBoolean(false);

    public IkarusAsyncTask(final Handler handler) {
        this.handler = Objects.requireNonNull(handler, "handler cannot be null");
    }

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(final Progress... progress) {
    }

    public void onPostExecute(final Result result) {
    }

    public void onCancelled(final Result result) {
    }

    /**
     * A task runs once; a second call throws IllegalStateException.
     */
    @SafeVarargs
    public final void execute(final Params... params) {
        // compareAndSet makes the check and the set one atomic step, so of two concurrent calls
        // exactly one proceeds.
        if (!executed.compareAndSet(false, true)) {
            throw new IllegalStateException("Task already executed");
        }
        // Posting first puts onPreExecute on the Handler's thread even when execute is called from
        // another thread. The background work is submitted only after onPreExecute returns.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPreExecute();
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If doInBackground throws, this runnable ends on the pool thread and
                        // neither final callback is posted.
                        final Result result = doInBackground(params);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag is read here, not before doInBackground, so a cancel
                                // never skips the background work.
                                if (isCancelled()) {
                                    onCancelled(result);
                                } else {
                                    onPostExecute(result);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    public final void cancel() {
        cancelled.set(true);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }

    @SafeVarargs
    public final void publishProgress(final Progress... progress) {
        // Each call posts its own runnable, so updates reach onProgressUpdate in call order.
        // Updates published from doInBackground are posted before the result, so they run before
        // the final callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(progress);
            }
        });
    }
}
