package tasks;

/** A listener for {@link Task}s to react once the {@link Task} is canceled. */
public interface CanceledListener {
  /** Called when the {@link Task} is canceled. */
  public void onCanceled();
}
