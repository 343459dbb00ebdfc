/*
 * Covers the cache's size limits. Tests check per-server budget overrides and their JSON file, and
 * eviction of old unsaved chunk records, followed by a sweep of section blobs no record names.
 * They also check that SavedRegions exempts chunks a save touched, the 90% warning, and the admin
 * listing and clearing of servers. One game with caching on serves all tests, and each test uses
 * its own world or server key so their cache folders stay apart.
 */
package com.oblatro.archetect.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.google.gson.Gson;
import com.oblatro.archetect.client.ArchetectSettings;
import com.oblatro.archetect.client.Play;
import com.oblatro.archetect.schematic.SchematicLoader;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Budgets, eviction, garbage collection, saved-region exemptions and the admin entry points. */
class ChunkCacheBudgetTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void startGame() {
        mc = CacheGame.start(gameDir);
        ArchetectSettings.setChunkCachingEnabled(true);
    }

    @Test
    void budgetOverridesAreClampedAndPersisted() throws IOException {
        // Overrides are clamped to the range 1 to 1,000,000 MB, so 0 becomes 1 and 2,000,000
        // becomes 1,000,000.
        ServerCacheBudgets.setBudgetMbFor("mp:low.example", 0);
        ServerCacheBudgets.setBudgetMbFor("mp:high.example", 2_000_000);
        assertEquals(1, ServerCacheBudgets.budgetMbFor("mp:low.example"));
        assertEquals(1_000_000, ServerCacheBudgets.budgetMbFor("mp:high.example"));
        // Gson reads JSON numbers into a raw Map as Double, hence 1_000_000.0.
        assertEquals(1_000_000.0, savedBudgets().get("mp:high.example"));

        ServerCacheBudgets.clearOverrideFor("mp:high.example");
        assertNull(ServerCacheBudgets.explicitOverrideFor("mp:high.example"));
        // Once its override is cleared, a server falls back to the global setting, and its key
        // leaves the saved file while other keys stay.
        assertEquals(ArchetectSettings.chunkCacheBudgetMb(), ServerCacheBudgets.budgetMbFor("mp:high.example"));
        assertEquals(1.0, savedBudgets().get("mp:low.example"));
        assertFalse(savedBudgets().containsKey("mp:high.example"));
    }

    private static Map<?, ?> savedBudgets() throws IOException {
        return new Gson().fromJson(Files.readString(gameDir.resolve("config/archetect/cache/server-budgets.json")), Map.class);
    }

    @Test
    void overBudgetEvictionDeletesOldestUnsavedChunksAndGcFreesTheirBlobs() throws Exception {
        CacheGame.join("Evict", true);
        // A table at a different spot in each of chunks 0..7, so no two chunks share a section blob.
        for (int cx = 0; cx < 8; cx++) {
            // Block x is cx × 17 = cx × 16 + cx, so the table sits at local column cx in chunk cx.
            // This gives every chunk different section contents.
            CacheGame.place(cx * 17, -60, 1, Blocks.CRAFTING_TABLE);
        }
        // Walking east unloads chunk 0 first, then 1, and so on: chunk 0 has the oldest record.
        for (int playerChunk = 9; playerChunk <= 16; playerChunk++) {
            // The short sleep keeps the unload timestamps of successive chunks distinct, so their
            // age order is fixed.
            Thread.sleep(3);
            // Stepping the player from chunk 9 to 16 unloads chunks 0 to 7 in turn.
            mc.teleport(playerChunk * 16 + 0.5, mc.level.surfaceY(), 0.5);
        }
        Play.settle();
        // Big chunks without a million block placements: each chunk's own blob grows to 260 kB.
        Path sections = CacheGame.serverDir(gameDir, "sp_Evict").resolve("sections");
        String[] ownBlob = new String[8];
        for (int cx = 0; cx < 8; cx++) {
            ownBlob[cx] = ChunkCacheIndex.read("sp:Evict", Level.OVERWORLD, new ChunkPos(cx, 0)).sectionHashes().get(0);
            // Blobs live at sections/<first two hash characters>/<hash>. Padding each to 260,000
            // bytes puts eight of them at about 2 MB.
            Files.write(sections.resolve(ownBlob[cx].substring(0, 2)).resolve(ownBlob[cx]), new byte[260_000]);
        }
        // This save covers chunk 0, which exempts it from eviction even though its record is the
        // oldest.
        SavedRegions.recordSave("sp:Evict", Level.OVERWORLD, new BlockPos(0, -60, 0), new BlockPos(15, -60, 15));
        // With a 1 MB budget, eviction must bring roughly 2 MB down to 1,000,000 bytes or less.
        ServerCacheBudgets.setBudgetMbFor("sp:Evict", 1);

        // The budget is enforced on the SchematicLoader executor, and the test waits up to 30
        // seconds.
        ChunkCacheEviction.BudgetResult result = SchematicLoader.supplyAsync(
                () -> ChunkCacheEviction.enforceBudget("sp:Evict")).get(30, TimeUnit.SECONDS);

        assertTrue(result.bytesAtStart() > 8 * 260_000);
        assertTrue(result.atOrOverWarningThreshold());
        for (int cx = 0; cx < 8; cx++) {
            // Chunks 1 to 5 are the oldest unsaved ones and are deleted. Chunk 0 (exempt) and
            // chunks 6 and 7 (newest) leave 3 × 260,000 = 780,000 bytes, under the budget.
            boolean kept = cx == 0 || cx >= 6;
            assertEquals(kept, ChunkCacheIndex.read("sp:Evict", Level.OVERWORLD, new ChunkPos(cx, 0)) != null, "chunk " + cx);
            assertEquals(kept, SectionBlobStore.exists("sp:Evict", ownBlob[cx]), "blob of chunk " + cx);
        }
        long stored = ChunkCacheEviction.totalStoreBytes("sp:Evict");
        assertTrue(stored > 3 * 260_000 && stored <= 1_000_000, "stored " + stored);
    }

    @Test
    void warningStartsAtNinetyPercentOfANonZeroBudget() {
        // 450,000,000 of 500,000,000 is exactly 90%, while one byte fewer falls below it. A zero
        // budget never warns.
        assertTrue(new ChunkCacheEviction.BudgetResult("s", 450_000_000, 500_000_000).atOrOverWarningThreshold());
        assertFalse(new ChunkCacheEviction.BudgetResult("s", 449_999_999, 500_000_000).atOrOverWarningThreshold());
        assertFalse(new ChunkCacheEviction.BudgetResult("s", 10, 0).atOrOverWarningThreshold());
    }

    @Test
    void unreadableRecordsAreEvictedFirstAndGcSparesOnlyBlobsReadableRecordsName() throws IOException {
        String key = "mp:junk.example";
        // Chunk 0 (600,000 bytes) and chunk 2 (100,000) have timestamp 1, and chunk 5 (400,000)
        // has timestamp 5. dd06 is a blob that no record names.
        record(key, 0, 1, "aa00", 600_000);
        record(key, 2, 1, "bb02", 100_000);
        record(key, 5, 5, "cc05", 400_000);
        SectionBlobStore.writeIfAbsent(key, "dd06", new byte[10]);
        Path server = CacheGame.serverDir(gameDir, "mp_junk.example");
        // A temp file being written and a foreign .chunkmeta below test that both are left in
        // place and left out of the total.
        Path inFlight = Files.writeString(server.resolve("sections/dd/dd07.1234.tmp"), "x");
        // Three bytes make chunk 5's record unreadable.
        Files.write(server.resolve("minecraft_overworld/region/0_0/5_0.chunkmeta"), new byte[3]);
        Path notOurs = Files.writeString(server.resolve("minecraft_overworld/region/0_0/notes.chunkmeta"), "x");
        // The save at block 0, 0, 0 exempts chunk 0, the largest record.
        SavedRegions.recordSave(key, Level.OVERWORLD, new BlockPos(0, 0, 0), new BlockPos(0, 0, 0));
        ServerCacheBudgets.setBudgetMbFor(key, 1);

        // 600,000 + 100,000 + 400,000 + 10 = 1,100,010; the two "x" files are not counted.
        assertEquals(1_100_010, ChunkCacheEviction.totalStoreBytes(key));
        ChunkCacheEviction.enforceBudget(key);

        // The truncated record went first; sweeping its blob and the stray one met the budget.
        assertFalse(Files.exists(server.resolve("minecraft_overworld/region/0_0/5_0.chunkmeta")));
        // Deleting chunk 5's record and sweeping cc05 and dd06 leaves 700,000 bytes, within
        // budget, so chunk 2 survives.
        assertNotNull(ChunkCacheIndex.read(key, Level.OVERWORLD, new ChunkPos(2, 0)));
        assertEquals(List.of(true, true, false, false, true), List.of(SectionBlobStore.exists(key, "aa00"),
                SectionBlobStore.exists(key, "bb02"), SectionBlobStore.exists(key, "cc05"),
                SectionBlobStore.exists(key, "dd06"), Files.exists(inFlight) && Files.exists(notOurs)));
    }

    @Test
    void savedRegionExemptsTheChunksItTouchesOnItsOwnServerAndDimension() {
        // Blocks x -1..32, z 15..16: one block into each of chunks x -1 and 2, z 0 and 1.
        SavedRegions.recordSave("mp:saved.example", Level.OVERWORLD, new BlockPos(-1, 0, 15), new BlockPos(32, 70, 16));
        String overworld = Level.OVERWORLD.identifier().toString();
        // Block x -1 is chunk -1 and x 32 is chunk 2; block z 15 is chunk 0 and z 16 is chunk 1.
        assertTrue(SavedRegions.isExempt("mp:saved.example", overworld, new ChunkPos(-1, 1)));
        assertTrue(SavedRegions.isExempt("mp:saved.example", overworld, new ChunkPos(2, 0)));
        // Chunk x 3 lies past block 32, and chunk z -1 lies below block 15.
        assertFalse(SavedRegions.isExempt("mp:saved.example", overworld, new ChunkPos(3, 1)));
        assertFalse(SavedRegions.isExempt("mp:saved.example", overworld, new ChunkPos(0, -1)));
        // A matching area in another dimension or on another server is not exempt.
        assertFalse(SavedRegions.isExempt("mp:saved.example", Level.NETHER.identifier().toString(), new ChunkPos(0, 1)));
        assertFalse(SavedRegions.isExempt("mp:other.example", overworld, new ChunkPos(0, 1)));
    }

    @Test
    void adminListsUsageBudgetAndOverridePerServerAndClearsOneServer() throws IOException {
        // Joining "a.example:25565" files its cache under the key mp:a.example, in folder
        // mp_a.example.
        CacheGame.join("a.example:25565", false);
        CacheGame.place(1, -60, 1, Blocks.CRAFTING_TABLE);
        CacheGame.walkAway();
        CacheGame.join("Admin B", true);
        CacheGame.place(1, -60, 1, Blocks.CHEST);
        CacheGame.walkAway();
        ServerCacheBudgets.setBudgetMbFor("mp:a.example", 300);

        Map<String, ChunkCacheAdmin.ServerUsage> servers = usageByKey();
        long blobBytes;
        // Usage is the sum of the blob files under sections, walked here directly to compare.
        try (Stream<Path> files = Files.walk(CacheGame.serverDir(gameDir, "mp_a.example").resolve("sections"))) {
            blobBytes = files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
        // The 300 MB override shows up as the budget, with hasOverride true.
        assertEquals(new ChunkCacheAdmin.ServerUsage("mp:a.example", blobBytes, 300, true), servers.get("mp:a.example"));
        // Without an override, the server reports the global budget.
        assertEquals(ArchetectSettings.chunkCacheBudgetMb(), servers.get("sp:Admin B").budgetMb());
        assertFalse(servers.get("sp:Admin B").hasOverride());

        ChunkCacheAdmin.clearServerCache("mp:a.example");
        // Clearing deletes the server's whole folder and drops it from the list, while the other
        // server is untouched.
        assertFalse(Files.exists(CacheGame.serverDir(gameDir, "mp_a.example")));
        assertFalse(usageByKey().containsKey("mp:a.example"));
        assertTrue(usageByKey().containsKey("sp:Admin B"));
    }

    private static Map<String, ChunkCacheAdmin.ServerUsage> usageByKey() {
        Map<String, ChunkCacheAdmin.ServerUsage> byKey = new java.util.HashMap<>();
        ChunkCacheAdmin.listServers().forEach(usage -> byKey.put(usage.serverKey(), usage));
        return byKey;
    }

    /** A one-section chunk record at (chunkX, 0) whose only blob has the given size. */
    private static void record(String key, int chunkX, long timestamp, String hash, int blobBytes) {
        // Writes one record with the given timestamp and a single section, whose hash and blob
        // bytes are those given; -4 is passed through as is.
        ChunkCacheIndex.recordChunk(key, Level.OVERWORLD, new ChunkPos(chunkX, 0), timestamp, -4,
                List.of(hash), List.of(new byte[blobBytes]));
    }
}
