package com.oblatro.archetect.schematic;

import java.io.IOException;

/**
 * Common base of the exceptions a schematic reader or writer throws for a file or a schematic it
 * cannot handle. It is an IOException, so it travels through {@code read(Path) throws IOException}
 * and reaches the callers that catch IOException; the subtype says what went wrong.
 */
public abstract class SchematicFormatException extends IOException {

    protected SchematicFormatException(String message) {
        super(message);
    }

    protected SchematicFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
