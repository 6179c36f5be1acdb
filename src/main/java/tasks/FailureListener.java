package tasks;

/** A failure listener for {@link Task}s to handle failures. */
public interface FailureListener {
  /** Called with the failed {@link Task}'s exception. */
  public void onFailure(Exception exception);
}
