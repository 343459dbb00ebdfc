package com.oblatro.archetect.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Recording while playing, started over a malformed settings file and an earlier session's cache:
 * server "sp:Full" at 95 % of its 1 MB budget, and a blob no record names.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CacheInPlayTest {
    private static final String BIG = "ab" + "0".repeat(62);
    private static final String ORPHAN = "cd" + "0".repeat(62);
    private static final String WARNING = "Archetect: sp:Full's chunk cache is at or near its 1 MB budget";

    @TempDir
    static Path gameDir;
    static Minecraft mc;
    static Path full;
    static String startLog;

    @BeforeAll
    static void start() throws IOException {
        Path config = Files.createDirectories(gameDir.resolve("config/archetect"));
        Files.writeString(config.resolve("settings.json"), "{\"ghostOpacityPercent\": 70,");
        Files.createDirectories(config.resolve("cache"));
        Files.writeString(config.resolve("cache/server-budgets.json"), "{\"sp:Full\": 1}");
        full = config.resolve("cache/servers/sp_Full");
        Path record = Files.createDirectories(full.resolve("minecraft_overworld/region/3_3")).resolve("100_100.chunkmeta");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF("sp:Full");
            out.writeUTF("minecraft:overworld");
            out.writeLong(1);
            out.writeInt(-4);
            out.writeInt(1);
            out.writeUTF(BIG);
        }
        Files.write(record, bytes.toByteArray());
        Files.write(Files.createDirectories(full.resolve("sections/ab")).resolve(BIG), new byte[950_000]);
        Files.write(Files.createDirectories(full.resolve("sections/cd")).resolve(ORPHAN), new byte[10]);

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            mc = Play.start(gameDir);
            Play.settle();
            Play.lines("tick");
        } finally {
            System.setErr(err);
        }
        startLog = log.toString();
    }

    @Test
    @Order(1)
    void malformedSettingsFileFallsBackToTheDefaultsWithAWarning() {
        assertTrue(startLog.contains("[ArchetectSettings] failed to load"), startLog);
        Play.lines("key key.archetect.open_settings");
        String shown = String.join("\n", mc.gui.describeScreen());
        for (String value : List.of("\"50%\"", "\"8 chunks\"", "\"0\"", "\"1000 MB\"")) {
            assertTrue(shown.contains(value), value + " in " + shown);
        }
        Play.lines("esc");
    }

    @Test
    @Order(2)
    void launchPassSweepsOrphanedBlobsAndTheBudgetWarningComesOnceInPlay() {
        assertFalse(Files.exists(full.resolve("sections/cd").resolve(ORPHAN)));
        assertTrue(Files.isRegularFile(full.resolve("sections/ab").resolve(BIG)));
        // The launch check ran with no player: its warning is not shown then, nor lost for the session.
        assertEquals(0, warnings());

        Play.lines("join sp Full");
        List<String> lines = new ArrayList<>();
        for (int chunkX = -8; chunkX <= 8; chunkX++) {
            for (int chunkZ = -8; chunkZ <= 4; chunkZ++) {
                lines.add("setblock " + (chunkX * 16 + 5) + " -60 " + (chunkZ * 16 + 5) + " minecraft:crafting_table");
            }
        }
        // 221 chunks written as the player walks away: a budget check falls among them.
        Play.lines(lines.toArray(String[]::new));
        Play.lines("tp 100000 -60 0");
        Play.settle();
        assertEquals(1, warnings());
        Play.lines("tp 0 -60 0", "tp 100000 -60 0");
        Play.settle();
        assertEquals(1, warnings());
    }

    @Test
    @Order(3)
    void playerMadeChunksAreRecordedOnLeaveAndOnQuit() {
        Play.lines("join mp leave.example:25570", "setblock 17 -60 1 minecraft:chest", "leave");
        Play.settle();
        Play.lines("join sp Quit", "setblock 33 -60 1 minecraft:furnace");
        // The console's quit: client stopping, whose flush waits for the writes.
        mc.stop();

        Path servers = gameDir.resolve("config/archetect/cache/servers");
        assertTrue(Files.isRegularFile(servers.resolve("mp_leave.example_25570/minecraft_overworld/region/0_0/1_0.chunkmeta")));
        assertTrue(Files.isRegularFile(servers.resolve("sp_Quit/minecraft_overworld/region/0_0/2_0.chunkmeta")));
    }

    private static long warnings() {
        return mc.gui.chatLines().stream().filter(line -> line.startsWith(WARNING)).count();
    }
}
