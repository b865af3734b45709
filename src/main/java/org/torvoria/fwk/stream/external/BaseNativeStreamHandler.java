/*
 * Base link of a handler chain: init and shutdown do nothing, and process forwards each batch to
 * the next handler.
 */
package org.torvoria.fwk.stream.external;

import java.util.Collection;
import java.util.Properties;

public abstract class BaseNativeStreamHandler implements NativeStreamHandler {
  protected NativeStreamHandler next = null;

  @Override
  public void init(final String queryId, final Properties properties) { }


  @Override
  public void setStreamHandler(final NativeStreamHandler handler) {
    this.next = handler;
  }


  @Override
  public void process(final Collection<NativeEvent> eventBatch) {
    // With no next handler set, the batch is silently dropped.
    if (next != null) {
      next.process(eventBatch);
    }
  }


  @Override
  public void shutdown() { }
}
