package tasks;

/** A success listener for {@link Task}s to handle successes. */
public interface SuccessListener {
  /** Called with the success result of the {@link Task}. */
  public void onSuccess(Object result);
}
