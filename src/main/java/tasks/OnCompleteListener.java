package tasks;

/**
 * A listener for {@link Task}s to react upon {@link Task} completion.
 *
 * <p>The registered listener is invoked upon {@link Task} success, failure, or cancellation.
 */
public interface OnCompleteListener {
  /** Called when the {@link Task} completes. */
  public void onComplete(Task task);
}
