package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Appends timestamped lines to a dedicated {@code config/archetect/logs/archetect.log}
 * file, alongside (not instead of) the main game log, so Archetect's own
 * messages aren't buried in unrelated output. {@code synchronized} so
 * concurrent writers don't interleave.
 */
final class ArchetectLog {
    /**
     * Local time, with no zone or offset.
     */
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private ArchetectLog() {}

    /**
     * The lock is the class, so callers pass through log() one at a time.
     */
    static synchronized void log(String message) {
        try {
            Path logFile = ArchetectPaths.logsDir().resolve("archetect.log");
            // Recreated on every call, so deleting logs/ while the game runs doesn't stop logging.
            Files.createDirectories(logFile.getParent());
            String line = LocalDateTime.now().format(TIMESTAMP) + " " + message + System.lineSeparator();
            // CREATE with APPEND starts the file if it is missing and otherwise only adds to the
            // end. The file is opened and closed for each line.
            Files.writeString(logFile,
                line,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException e) {
            // A failure only warns in the game log, and this message is dropped.
            Archetect.LOGGER.warn("[ArchetectLog] failed to write to the dedicated log file", e);
        }
    }
}
