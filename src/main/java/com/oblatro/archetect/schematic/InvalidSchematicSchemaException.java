package com.oblatro.archetect.schematic;

/**
 * Thrown when a schematic file parses as NBT but a required tag is missing or wrong-typed, or its
 * contents do not describe a valid schematic.
 */
public class InvalidSchematicSchemaException extends SchematicFormatException {

    /**
     * Used for missing tags, non-positive or oversized dimensions, and block ids with no mapping.
     */
    public InvalidSchematicSchemaException(String message) {
        super(message);
    }

    public InvalidSchematicSchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
