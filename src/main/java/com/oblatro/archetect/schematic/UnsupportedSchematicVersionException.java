/*
 * SchematicFormatException subtype for a schematic Version the reader rejects, such as 3.
 */
package com.oblatro.archetect.schematic;

public class UnsupportedSchematicVersionException extends SchematicFormatException {

    public UnsupportedSchematicVersionException(String message) {
        super(message);
    }
}
