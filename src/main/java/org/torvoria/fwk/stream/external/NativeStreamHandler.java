/*
 * Chainable stage that receives event batches and may forward them to another handler.
 */
package org.torvoria.fwk.stream.external;

import java.util.Collection;

import org.torvoria.fwk.stream.LifeCycle;

public interface NativeStreamHandler extends LifeCycle {
  public void setStreamHandler(NativeStreamHandler handler);
  public void process(Collection<NativeEvent> eventBatch);
}
