package tasks;

import app.keyboard.MultiAdapter;
import app.metadata.PluginHandler;

import common.Preconditions;

/**
 * A source for a {@link Task}.
 *
 * <p>Provides methods that set the completion state of the provided {@link Task} and open up the
 * possibility for external producers to drive {@link Task} completion.
 */
public final class TaskCompletionSource {
    /**
     * The single task this source completes. It exists from construction, so it can be handed out
     * before any result is set.
     */
    public final TaskImpl task = new TaskImpl();

    /** Creates a TaskCompletionSource. */
    public TaskCompletionSource() {
    }

    /** Creates a TaskCompletionSource bound to the given {@link PluginHandler}. */
    public TaskCompletionSource(PluginHandler cancellationToken) {
        MultiAdapter adapter = new MultiAdapter(19, this);
        // Watches the given handler's task on the shared thread executor. Only success of that
        // task reaches the listener.
        PluginHandler listener = new PluginHandler(cancellationToken, adapter);
        ((TaskImpl) cancellationToken.task).addSuccessListener(TaskExecutors.threadExecutor, listener);
    }

    public final void setException(Exception exception) {
        task.setException(exception);
    }

    public final void setResult(Object result) {
        task.setResult(result);
    }

    /**
     * The first completion wins. If the task is already complete, this returns false and changes
     * nothing.
     */
    public final boolean trySetException(Exception exception) {
        TaskImpl task = this.task;
        Preconditions.checkNotNull("Exception must not be null", exception);
        synchronized (task.lock) {
            if (task.complete) {
                return false;
            }
            task.complete = true;
            task.exception = exception;
        }
        // Listeners are flushed after the lock is released, so their callbacks never run while it
        // is held.
        task.listenerQueue.flush(task);
        return true;
    }

    public final void trySetResult(Object result) {
        task.trySetResult(result);
    }
}
