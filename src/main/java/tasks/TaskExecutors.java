package tasks;

import concurrency.ThreadExecutor;

/** Shared executors used for task listeners. */
public abstract class TaskExecutors {
    public static final ThreadExecutor threadExecutor = new ThreadExecutor();
    /**
     * Runs commands synchronously on the calling thread.
     */
    public static final DirectExecutor directExecutor = new DirectExecutor(0);
}
