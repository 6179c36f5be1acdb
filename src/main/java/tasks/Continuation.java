package tasks;

/** A function to apply to the previous {@link Task} in a continuation chain. */
public interface Continuation {
  /**
   * Receives the finished previous task. Anything thrown escapes to whoever runs the continuation.
   */
  Object apply(Task task) throws Exception;
}
