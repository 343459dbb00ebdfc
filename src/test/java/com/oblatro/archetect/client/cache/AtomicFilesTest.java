/*
 * Checks AtomicFiles.writeAtomically against three cases. Missing parent folders are created and a
 * shorter rewrite replaces the whole file. Concurrent writers to one target end with a single
 * complete file and no temp files. A move that cannot replace the target throws and leaves both
 * the target and the folder unchanged.
 */
package com.oblatro.archetect.client.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AtomicFilesTest {
    @TempDir
    Path dir;

    @Test
    void createsFoldersAndReplacesTheWholeFileLeavingNoTempFile() throws IOException {
        // The nested path does not exist yet, so the first write must create every parent folder.
        Path target = dir.resolve("servers/x/sections/ab/abcd");
        AtomicFiles.writeAtomically(target, "a longer first version".getBytes());
        AtomicFiles.writeAtomically(target, "second".getBytes());
        // Reading back "second" alone shows the longer first content left no tail behind.
        assertEquals("second", Files.readString(target));
        // Only the target remains in its folder, so no temp file survived either write.
        assertEquals(List.of(target), list(target.getParent()));
    }

    @Test
    void writersRacingOnOneTargetEachUseTheirOwnTempFile() throws Exception {
        Path target = dir.resolve("blob");
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> writes = new ArrayList<>();
        // 400 writes over 4 threads force overlapping writes. Each must use its own temp file, or
        // one would move or delete another's.
        for (int i = 0; i < 400; i++) {
            writes.add(pool.submit(() -> {
                AtomicFiles.writeAtomically(target, new byte[4096]);
                return null;
            }));
        }
        for (Future<?> write : writes) {
            write.get();
        }
        pool.shutdown();
        // All writers write 4096 zero bytes, so any complete winner gives this content; a torn or
        // partial file would not match.
        assertArrayEquals(new byte[4096], Files.readAllBytes(target));
        assertEquals(List.of(target), list(dir));
    }

    @Test
    void aFailedMoveDeletesTheTempFileAndLeavesTheTargetAsItWas() throws IOException {
        // The target is a non-empty directory, so moving a file over it fails.
        Path target = Files.createDirectories(dir.resolve("taken"));
        Path inside = Files.writeString(target.resolve("keep"), "kept");
        assertThrows(IOException.class, () -> AtomicFiles.writeAtomically(target, "new".getBytes()));
        assertEquals(List.of(target), list(dir));
        assertEquals("kept", Files.readString(inside));
    }

    private static List<Path> list(Path folder) throws IOException {
        // The try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(folder)) {
            return files.toList();
        }
    }
}
