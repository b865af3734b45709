package org.torvoria.fwk.stream;

/**
 * Receives the events of a stream.
 */
public interface EventHandler extends LifeCycle
{
    /**
     * Setup and teardown come from LifeCycle and do nothing unless overridden.
     */
    void process(Event<?> event);
}
