package org.torvoria.fwk.id;

/**
 * Ids order and compare by their short id string, not numerically.
 */
public interface WavesId extends Comparable<WavesId>
{
    /**
     * Returns the core of this id.
     * @return a String
     */
    String id();

    /**
     * Returns the uniform resource identifier that this id represents.
     * @return a String
     */
    String uri();

    /**
     * Returns the type of this id.
     * @return a value of IdType
     */
    IdType type();

    /**
     * Returns the base URI associated to this id's domain.
     * @return a String
     */
    String baseUri();

    /**
     * Returns the internal, numeric identifier of this id.
     * @return a long
     */
    long localId();
}
