/*
 * Counts the outcomes of totalCount child tasks under one lock and completes task only when the
 * three counts add up to exactly totalCount. Every callback updates its count and then calls
 * checkCompletion while still holding the lock.
 */
package tasks;

import java.util.concurrent.ExecutionException;

/**
 * Counts child task completions and, once all child tasks are complete, completes its task.
 */
public final class WhenAllCounter implements SuccessListener, FailureListener, CanceledListener {

    public final int totalCount;

    public final TaskImpl task;
    public final Object lock = new Object();


    public WhenAllCounter(int totalCount, TaskImpl task) {
        this.totalCount = totalCount;
        this.task = task;
    }
    public int failureCount;
    public int successCount;
    public int cancelCount;
    public Exception failure;

    /**
     * Call only while holding the {@link #lock} lock.
     */
    public final void checkCompletion() {
        // Failure takes precedence over cancellation, and cancellation over success. For example,
        // with 3 children where one fails, one is canceled and one succeeds, the task fails with
        // "1 out of 3 underlying tasks failed". Callbacks past totalCount make the sum exceed it
        // and do nothing.
        if (successCount + failureCount + cancelCount != totalCount) {
            return;
        }
        if (failure != null) {
            task.setException(
                    new ExecutionException(
                            failureCount + " out of " + totalCount + " underlying tasks failed", failure));
        } else if (cancelled) {
            task.setCanceled();
        } else {
            task.setResult(null);
        }
    }

    @Override
    public void onCanceled() {
        synchronized (lock) {
            ++cancelCount;
            cancelled = true;
            checkCompletion();
        }
    }

    public boolean cancelled;

    @Override
    public void onSuccess(Object result) {
        synchronized (lock) {
            ++successCount;
            checkCompletion();
        }
    }

    @Override
    public void onFailure(Exception e) {
        synchronized (lock) {
            ++failureCount;
            // Only the latest exception is kept as the cause; the count tells how many failed.
            failure = e;
            checkCompletion();
        }
    }
}
