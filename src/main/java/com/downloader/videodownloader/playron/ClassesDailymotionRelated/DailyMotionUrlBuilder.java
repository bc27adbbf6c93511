/*
 * Runs work in the background in the AsyncTask style: subclasses supply doInBackground plus
 * optional hooks. execute sets RUNNING, calls onPreExecute on the caller's thread, then runs a
 * FutureTask on a shared pool. The worker posts its result through a main-looper Handler, which
 * calls onPostExecute, or onAbort if the task was cancelled, and then marks the task FINISHED.
 * publishProgress sends values through the same Handler to onProgressUpdate, and an instance can
 * be started only once.
 */
package com.downloader.videodownloader.playron.ClassesDailymotionRelated;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class DailyMotionUrlBuilder<Params, Progress, Result> {
    private static final ThreadFactory FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 by a counter that all instances share.
            return new Thread(runnable, "DailyMotionUrlBuilder #" + this.threadNumber.getAndIncrement());
        }
    };

    /**
     * Holds at most 10 waiting tasks; once it is full, the pool adds threads up to its maximum.
     */
    private static final LinkedBlockingQueue<Runnable> BLOCKING_QUEUE = new LinkedBlockingQueue<>(10);

    /**
     * A single Handler on the main looper serves every instance, so result and progress callbacks
     * always run on the main thread.
     */
    private static final DailyMotionUrlBuilder.InternalHandler HANDLER = new DailyMotionUrlBuilder.InternalHandler();
    public static Executor aNull = null;

    private static final Executor threadPoolExecutor;

    private final DailyMotionUrlBuilder.WorkerRunnable<Params, Result> workerRunnable;
    private final FutureTask<Result> task;
    /**
     * volatile because executeOnExecutor writes it on the caller's thread and finishDownload
     * writes it on the main thread.
     */
    private volatile DailyMotionUrlBuilder.Status status;

    private void postResultIfNotInvoked(Result result) {
        // Posts only when call() never started, for example when the task was cancelled before a
        // pool thread picked it up. Otherwise call() has already posted, and a second post would
        // finish the task twice.
        if (!this.taskInvoked.get()) {
            this.postResult(result);
        }

    }

    private Result postResult(Result result) {
            // what 1 marks a result, which the handler turns into finishDownload on the main
            // thread.
            HANDLER.obtainMessage(1, new DailyMotionUrlBuilder.AsyncTaskResult(this, result)).sendToTarget();

        return result;
    }

    /**
     * Set as soon as the worker starts, so done() knows whether a result has already been posted.
     */
    private final AtomicBoolean taskInvoked;

    public DailyMotionUrlBuilder() {
        this.workerRunnable = new WorkerRunnable<Params, Result>() {
            public Result call() {
                // Marked before doInBackground runs, so that a cancellation during the work does
                // not make done() post a second result.
                DailyMotionUrlBuilder.this.taskInvoked.set(true);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                // The result is posted from the worker thread itself, before the FutureTask
                // completes.
                return DailyMotionUrlBuilder.this.postResult(DailyMotionUrlBuilder.this.doInBackground(this.mParams));
            }
        };
        this.task = new FutureTask<Result>(workerRunnable) {
            protected void done() {
                try {
                    DailyMotionUrlBuilder.this.postResultIfNotInvoked(this.get());
                } catch (InterruptedException in) {
                    String message = in.getMessage();
                    Objects.requireNonNull(message);
                    Log.e("AsyncTask", message);
                } catch (ExecutionException exe) {
                    // An exception thrown by doInBackground is rethrown on the pool thread,
                    // wrapped together with its cause.
                    throw new RuntimeException("An error in doInBackground()", exe.getCause());
                } catch (CancellationException exe) {
                    // On cancellation, null is posted only if the worker never ran, so onAbort is
                    // still reached.
                    DailyMotionUrlBuilder.this.postResultIfNotInvoked(null);
                } catch (Throwable exe) {
                    throw new RuntimeException("An error in doInBackground()", exe);
                }

            }
        };
        this.status = Status.PENDING;

        this.taskInvoked = new AtomicBoolean();
    }

    @SafeVarargs
    public final DailyMotionUrlBuilder<Params, Progress, Result> execute(Params... params) {
        return this.executeOnExecutor(threadPoolExecutor, params);
    }

    @SafeVarargs
    public final DailyMotionUrlBuilder<Params, Progress, Result> executeOnExecutor(Executor exec, Params... params) {
        // Only PENDING may start; RUNNING and FINISHED each get their own message.
        if (this.status != Status.PENDING) {
            switch(this.status) {
                case PENDING:
                case RUNNING:
                    throw new IllegalStateException("already running.");
                case FINISHED:
                    throw new IllegalStateException("a task can be executed only once");
                default:
                    throw new IllegalStateException("Unexpected value: " + this.status);
            }
        } else {
            this.status = Status.RUNNING;
            // Runs on the calling thread before the work is queued, so it can set up state that
            // the background work reads.
            this.onPreExecute();
            this.workerRunnable.mParams = params;
            // On the shared pool, work first uses 5 core threads, then queues up to 10 tasks, then
            // grows to 128 threads. Beyond that, ThreadPoolExecutor's default policy throws
            // RejectedExecutionException.
            exec.execute(this.task);
            return this;
        }
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    @SafeVarargs
    protected final void publishProgress(Progress... values) {
        // Progress sent after cancellation is dropped; what 2 routes the values to
        // onProgressUpdate on the main thread.
        if (!this.isAborted()) {
            HANDLER.obtainMessage(2, new DailyMotionUrlBuilder.AsyncTaskResult<>(this, values)).sendToTarget();
        }
    }

    protected void onPostExecute(Result result) {
    }

    protected void onPreExecute() {
    }

    protected void onAbort() {
    }

    /**
     * The default ignores the result and delegates to the no-argument hook, so subclasses can
     * override either one.
     */
    protected void onAbort(Result result) {
        this.onAbort();
    }

    protected abstract Result doInBackground(Params... params);


    private void finishDownload(Result result) {
        // A cancelled task gets onAbort with whatever result was posted and never gets
        // onPostExecute.
        if (this.isAborted()) {
            this.onAbort(result);
        } else {
            this.onPostExecute(result);
        }

        // Set after the hook has run; from then on executeOnExecutor refuses to start this
        // instance.
        this.status = Status.FINISHED;
    }

    public final boolean isAborted() {
        return this.task.isCancelled();
    }

    public final boolean abort(boolean mayInterruptIfRunning) {
        // With true, the thread running doInBackground is interrupted; isAborted then reports true
        // even if the work keeps going.
        return this.task.cancel(mayInterruptIfRunning);
    }

    static {
        // 5 core threads, at most 128, and idle threads beyond the core end after one second.
        threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1L, TimeUnit.SECONDS, BLOCKING_QUEUE, FACTORY);
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static class AsyncTaskResult<Data> {
        final DailyMotionUrlBuilder motionUrlBuilder;
        final Data[] data;

        @SafeVarargs
        AsyncTaskResult(final DailyMotionUrlBuilder motionUrlBuilder, final Data... data) {
            this.motionUrlBuilder = motionUrlBuilder;
            this.data = data;
        }

    }

    private static class InternalHandler extends Handler {
        private InternalHandler() {
            super(Looper.getMainLooper());
        }
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            DailyMotionUrlBuilder.AsyncTaskResult<Object> result = (DailyMotionUrlBuilder.AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case 1 :

                    // For results the array holds one element, the value returned by
                    // doInBackground.
                    result.motionUrlBuilder.finishDownload(result.data[0]);
                    break;
                case 2 :

                    result.motionUrlBuilder.onProgressUpdate(result.data);
                    break;
                default:
                    break;
            }
        }
    }

    private abstract static class WorkerRunnable<Params, Result> implements Callable<Result> {
        /**
         * Set by executeOnExecutor before the task is queued, and read when call() starts.
         */
        Params[] mParams;

        WorkerRunnable() {
        }
    }


}
