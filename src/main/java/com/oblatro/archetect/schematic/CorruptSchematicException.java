package com.oblatro.archetect.schematic;

/**
 * Thrown when a schematic file cannot be read (e.g. it is not valid gzip or its NBT is
 * truncated or malformed) or its stored data is inconsistent with itself.
 */
public class CorruptSchematicException extends SchematicFormatException {

    /**
     * Message-only form, used for inconsistencies found after parsing, such as a byte array of the
     * wrong length.
     */
    public CorruptSchematicException(String message) {
        super(message);
    }

    public CorruptSchematicException(String message, Throwable cause) {
        super(message, cause);
    }
}
