package nativebridge;

/**
 * Marks the given generation on the host; kind 0 comes from sessionInvalidated, kind 1 from
 * scopeAdvanced.
 */
public final class ScopeNotifier implements Runnable {
  public final int kind;
  public final NativeHost host;
  public final long generation;
  public ScopeNotifier(NativeHost host, long generation, int kind) {
    this.kind = kind;
    this.host = host;
    this.generation = generation;
  }

  @Override
  public void run() {
    // Both kinds mark the generation in the same way. Kind only records which callback posted the
    // notifier.
    switch (kind) {
      case 0: {
        host.markGeneration(generation);
        break;
      }
      default: {
        host.markGeneration(generation);
        break;
      }
    }
  }
}
