/*
 * Ties a rolling buffer to a stream's life cycle: init and shutdown are passed on to the buffer,
 * and process stores each event under the timestamp argument rather than the event's own
 * timestamp.
 */
package org.torvoria.fwk.stream;

import java.util.Properties;

import org.torvoria.fwk.util.Args;

/**
 * Puts the events of a stream into its rolling buffer.
 */
public class WindowHandler implements LifeCycle
{
    private final RollingBuffer<Event<?>> buffer;

    public WindowHandler(RollingBuffer<Event<?>> buffer) {
        this.buffer = Args.notNull(buffer, "buffer");
    }

    @Override
    public void init(String name, Properties config) {
        buffer.init(name, config);
    }

    @Override
    public void shutdown() {
        buffer.shutdown();
    }

    public void process(Event<?> event, long timestamp) {
        buffer.put(timestamp, event);
    }
}
