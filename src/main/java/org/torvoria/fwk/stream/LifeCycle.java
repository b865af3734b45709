package org.torvoria.fwk.stream;

import java.util.Properties;

/**
 * Components that are initialised with a configuration before use and shut down afterwards. All
 * steps do nothing unless a component overrides them.
 */
public interface LifeCycle
{
    default void init(String name, Properties config) {
    }

    /**
     * Passes a null name, so implementers need only override the two-argument form.
     */
    default void init(Properties config) {
        init(null, config);
    }

    default void shutdown() {
    }
}
