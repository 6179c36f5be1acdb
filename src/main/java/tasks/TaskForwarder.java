/*
 * Links a continuation to resultTask. dispatch hands the task to the executor as runnable 21 for
 * kind 0 and 22 for any other kind. The success, failure and cancel callbacks copy the matching
 * outcome into resultTask, so a continuation's result or error ends up there.
 */
package tasks;

import app.connect.MultiTaskRunnable;

import java.util.concurrent.Executor;

public final class TaskForwarder implements CompletionListener, SuccessListener, FailureListener, CanceledListener {
    public final Executor executor;

    public final Continuation continuation;
    public final TaskImpl resultTask;
    public final int kind;

    public TaskForwarder(Executor executor, Continuation continuation, TaskImpl resultTask, int kind) {
        this.kind = kind;
        this.executor = executor;
        this.continuation = continuation;
        this.resultTask = resultTask;
    }

    @Override
    public void onCanceled() {
        resultTask.setCanceled();
    }

    @Override
    public void dispatch(Task task) {
        // Only kind 0 is special; any other value, negative included, takes the second runnable.
        switch (kind) {
            case 0: {
                executor.execute(new MultiTaskRunnable(21, this, task));
                break;
            }
            default: {
                executor.execute(new MultiTaskRunnable(22, this, task));
                break;
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        resultTask.setResult(result);
    }

    @Override
    public void onFailure(Exception e) {
        resultTask.setException(e);
    }
}
