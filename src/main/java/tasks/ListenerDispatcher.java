/*
 * Adapts one of five listener kinds to the task callback. The constructor fixes the kind, which
 * decides both the outcome dispatch filters on and the numbered runnable it hands to the executor
 * to do the work. Kind 4 links a success continuation to resultTask, and only for that kind do
 * onSuccess, onFailure and onCanceled fit, because each casts listener to TaskImpl.
 */
package tasks;

import app.connect.MultiTaskRunnable;

import batch.BatchAvailableTask;

import java.util.concurrent.Executor;

public final class ListenerDispatcher implements CompletionListener, SuccessListener, FailureListener, CanceledListener {
    public final int kind;
    /** A lock object, except for continuations (kind 4), where it holds the continuation. */
    public final Object lock;

    public final Executor executor;
    public final Object listener;

    public ListenerDispatcher(Executor executor, CanceledListener canceledListener) {
        this.kind = 0;
        this.lock = new Object();
        this.executor = executor;
        this.listener = canceledListener;
    }

    public ListenerDispatcher(Executor executor, OnCompleteListener onCompleteListener) {
        this.kind = 1;
        this.lock = new Object();
        this.executor = executor;
        this.listener = onCompleteListener;
    }

    public ListenerDispatcher(Executor executor, FailureListener failureListener) {
        this.kind = 2;
        this.lock = new Object();
        this.executor = executor;
        this.listener = failureListener;
    }

    public ListenerDispatcher(Executor executor, SuccessListener listener) {
        this.kind = 3;
        this.lock = new Object();
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Kind 4 keeps the continuation in lock and the result task in listener, and has no separate
     * lock object.
     */
    public ListenerDispatcher(Executor executor, SuccessContinuation continuation, TaskImpl resultTask) {
        this.kind = 4;
        this.executor = executor;
        this.lock = continuation;
        this.listener = resultTask;
    }

    @Override
    public void onCanceled() {
        ((TaskImpl) listener).setCanceled();
    }

    @Override
    public void dispatch(Task task) {
        switch (kind) {
            case 0: {
                // Kind 0 posts only when the task's finished flag is set and a listener is held.
                if (((TaskImpl) task).finished) {
                    synchronized (lock) {
                        if (listener == null) {
                            return;
                        }
                    }
                    executor.execute(new BatchAvailableTask(15, this));
                }
                break;
            }
            case 1: {
                synchronized (lock) {
                }
                executor.execute(new MultiTaskRunnable(23, this, task));
                break;
            }
            case 2: {
                // Kind 2 posts nothing for a successful task or one with finished set, and nothing
                // when no listener is held.
                if (task.isSuccessful() || ((TaskImpl) task).finished) {
                    return;
                }
                synchronized (lock) {
                    if (listener == null) {
                        return;
                    }
                }
                executor.execute(new MultiTaskRunnable(24, this, task));
                break;
            }
            case 3: {
                // Kind 3 posts only for a successful task that still has a listener.
                if (!task.isSuccessful()) {
                    return;
                }
                synchronized (lock) {
                    if (listener == null) {
                        return;
                    }
                }
                executor.execute(new MultiTaskRunnable(25, this, task));
                break;
            }
            default: {
                // Kind 4 posts for every outcome and leaves handling of that outcome to runnable
                // 26.
                executor.execute(new MultiTaskRunnable(26, this, task));
                break;
            }
        }
    }

    @Override
    public void onSuccess(Object success) {
        ((TaskImpl) listener).setResult(success);
    }

    @Override
    public void onFailure(Exception failure) {
        ((TaskImpl) listener).setException(failure);
    }

}
