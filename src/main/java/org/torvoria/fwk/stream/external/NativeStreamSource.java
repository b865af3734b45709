/*
 * Supplies the events read up to a given end time.
 */
package org.torvoria.fwk.stream.external;

import java.util.Collection;

import org.torvoria.fwk.stream.LifeCycle;

public interface NativeStreamSource extends LifeCycle {
  public Collection<NativeEvent> readUntil(long endTime);
}
