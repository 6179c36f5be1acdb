package tasks;

import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/** A function to produce a new {@link Task} based on the previous {@link Task}. */
public interface SuccessContinuation {
  /**
   * Receives the previous task's success result and returns the task that the chain continues
   * with.
   */
  TaskImpl then(Object arg) throws InterruptedException, ExecutionException, JSONException;
}
