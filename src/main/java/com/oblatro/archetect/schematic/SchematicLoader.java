package com.oblatro.archetect.schematic;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Runs schematic loads and saves, and the chunk cache's background work, off the calling thread.
 *
 * <p>Everything goes to one daemon worker thread, {@code Archetect-Schematic-Loader-1}, so chunk
 * cache writes, eviction and garbage collection never run at the same time; the cost is that
 * tasks wait for each other. Checked errors reach callers wrapped in {@link UncheckedIOException}
 * (inside the future's {@code CompletionException}), with the reader's or writer's own message.
 *
 * <p>The format is picked by the file's lower-cased extension: {@code .schem}, {@code .litematic},
 * {@code .schematic} or {@code .archetect}. Any other extension fails the future with an
 * {@link IllegalArgumentException}.
 */
public final class SchematicLoader {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Archetect-Schematic-Loader-1");
        // A daemon never keeps the game's JVM alive.
        thread.setDaemon(true);
        return thread;
    });

    private SchematicLoader() {
    }

    /** Each call reads the file afresh; nothing is cached. */
    public static CompletableFuture<SchematicData> loadAsync(Path file) {
        return supplyAsync(() -> {
            try {
                return switch (extension(file)) {
                    case ".schem" -> SchemReader.read(file);
                    case ".litematic" -> LitematicReader.read(file);
                    case ".schematic" -> LegacySchematicReader.read(file);
                    case ".archetect" -> ArchetectFormatReader.read(file);
                    default -> throw unsupported(file);
                };
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Returns at once; the write runs on the worker thread. */
    public static CompletableFuture<Void> saveAsync(SchematicData data, Path file) {
        return runAsync(() -> {
            try {
                switch (extension(file)) {
                    case ".schem" -> SchemWriter.write(data, file);
                    case ".litematic" -> LitematicWriter.write(data, file);
                    case ".schematic" -> LegacySchematicWriter.write(data, file);
                    case ".archetect" -> ArchetectFormatWriter.write(data, file);
                    default -> throw unsupported(file);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    public static CompletableFuture<Void> runAsync(Runnable task) {
        return supplyAsync(() -> {
            task.run();
            return null;
        });
    }

    /**
     * Never throws at the caller: after {@link #shutdown()} the returned future has already failed
     * with the {@link RejectedExecutionException}, since chunk events can still arrive then.
     */
    public static <T> CompletableFuture<T> supplyAsync(Supplier<T> task) {
        try {
            return CompletableFuture.supplyAsync(task, EXECUTOR);
        } catch (RejectedExecutionException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Called once when the client stops: accepts no new tasks and waits a few seconds for the
     * queued ones.
     */
    public static void shutdown() {
        EXECUTOR.shutdown();
        try {
            EXECUTOR.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String extension(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    private static IllegalArgumentException unsupported(Path file) {
        return new IllegalArgumentException("Unsupported schematic file '" + file.getFileName()
                + "' - expected a .schem, .litematic, .schematic or .archetect extension");
    }
}
