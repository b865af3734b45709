package org.torvoria.fwk.id;

/**
 * Allows an entity to be uniquely identified.
 */
public interface WithId
{
    /**
     * Returns an unique identifier for this entity.
     */
    WavesId id();
}
