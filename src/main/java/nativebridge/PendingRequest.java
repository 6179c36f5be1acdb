/*
 * Pairs a request's generation with its reply sink; replies are matched to it by identity.
 */
package nativebridge;

import util.BootConnector;

public final class PendingRequest {
  public final long generation;
  public final BootConnector sink;

  public PendingRequest(long generation, BootConnector sink) {
    this.generation = generation;
    this.sink = sink;
  }
}
