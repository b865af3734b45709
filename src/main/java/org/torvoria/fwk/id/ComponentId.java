package org.torvoria.fwk.id;

/**
 * Identifies a Waves component.
 */
public interface ComponentId extends WavesId
{
    /**
     * Returns the type of this component.
     * @return a value of ComponentType
     */
    ComponentType componentType();
}
