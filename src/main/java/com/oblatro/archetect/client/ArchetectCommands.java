/*
 * Registers the mod's client-side chat command tree under /archetect and implements each command.
 * Help pages and cache coverage are always registered. The audit, validation and generator
 * commands are added only in a development environment. Each handler sends its output as chat
 * feedback and returns 1 on success or 0 when it bails out early.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.client.cache.ChunkCacheCoverage;
import com.oblatro.archetect.client.cache.ServerIdentity;
import com.oblatro.archetect.schematic.AllBlocksSchematicGenerator;
import com.oblatro.archetect.schematic.ArchetectFormatWriterValidationTest;
import com.oblatro.archetect.schematic.LegacySchematicReaderValidationTest;
import com.oblatro.archetect.schematic.LegacySchematicWriterValidationTest;
import com.oblatro.archetect.schematic.LitematicReaderValidationTest;
import com.oblatro.archetect.schematic.LitematicWriterValidationTest;
import com.oblatro.archetect.schematic.SchemReaderValidationTest;
import com.oblatro.archetect.schematic.SchemWriterValidationTest;
import com.oblatro.archetect.schematic.StressTestSchematicGenerator;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Client-side commands: paged help and chunk cache coverage reporting, and in a dev environment
 * auditblocks, validate and generate.
 */
final class ArchetectCommands {
    private ArchetectCommands() {}

    static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // The tree is built as a chain of literals and arguments, then registered with the
            // dispatcher once it is complete.
            LiteralArgumentBuilder<FabricClientCommandSource> root = ClientCommands.literal("archetect")
                .then(ClientCommands.literal("help")
                    // Bare /archetect help starts on the first page.
                    .executes(context -> showPage(context, 1))
                    .then(ClientCommands.argument("page", IntegerArgumentType.integer(1, HelpChatRenderer.pageCount()))
                        .executes(context -> showPage(context, IntegerArgumentType.getInteger(context, "page")))
                    )
                )
                // Cache coverage for the current selection: how much of the
                // selected region is in the chunk cache.
                .then(ClientCommands.literal("cache")
                    .then(ClientCommands.literal("coverage").executes(ArchetectCommands::coverage))
                );

            // Developer tools (see BlockRenderAudit, the *ValidationTest suites and the two
            // generators) - only available in a dev environment.
            if (FabricLoader.getInstance().isDevelopmentEnvironment()) {
                // Reassigning root with then() attaches these branches to the same builder before
                // registration.
                root = root.then(ClientCommands.literal("auditblocks")
                    .executes(ArchetectCommands::auditBlocks)
                ).then(ClientCommands.literal("validate")
                    .executes(ArchetectCommands::validate)
                ).then(ClientCommands.literal("generate")
                    .then(ClientCommands.literal("allblocks").executes(ArchetectCommands::generateAllBlocks))
                    .then(ClientCommands.literal("stress")
                        // 1290^3 is the largest cube whose block count fits an int.
                        .then(ClientCommands.argument("dim", IntegerArgumentType.integer(1, 1290))
                            .executes(ArchetectCommands::generateStress)))
                );
            }

            // Registered once per registration callback, with the dev branches included or left
            // out as decided above.
            dispatcher.register(root);
        });
    }

    private static int showPage(CommandContext<FabricClientCommandSource> context, int page) {
        for (Component line : HelpChatRenderer.renderPage(page)) {
            context.getSource().sendFeedback(line);
        }
        // Brigadier treats the returned int as the command's success count.
        return 1;
    }

    private static int auditBlocks(CommandContext<FabricClientCommandSource> context) {
        context.getSource().sendFeedback(Component.literal(BlockRenderAudit.run()));
        return 1;
    }

    /**
     * Runs the seven hand-run validation suites on this thread; each logs its PASS/FAIL/SKIP
     * lines and its summary to the client log.
     */
    private static int validate(CommandContext<FabricClientCommandSource> context) {
        // The suites run one after another on the command's thread, so the game waits until all of
        // them finish; the two reader suites also read from the schematics folder.
        Path schematicsDir = ArchetectPaths.schematicsDir();
        SchemReaderValidationTest.runAll();
        SchemWriterValidationTest.runAll();
        LitematicReaderValidationTest.runAll(schematicsDir);
        LitematicWriterValidationTest.runAll();
        LegacySchematicReaderValidationTest.runAll(schematicsDir);
        LegacySchematicWriterValidationTest.runAll();
        ArchetectFormatWriterValidationTest.runAll();
        // The suite count in this message is a literal and has to match the number of runAll calls
        // above.
        context.getSource().sendFeedback(Component.literal("Validation done: 7 suites (see the client log for the full results)"));
        return 1;
    }

    private static int generateAllBlocks(CommandContext<FabricClientCommandSource> context) {
        // Written into the schematics folder under a fixed name, so it shows up alongside the
        // player's own schematic files.
        Path out = ArchetectPaths.schematicsDir().resolve("AllBlocks.schem");
        AllBlocksSchematicGenerator.generate(out);
        context.getSource().sendFeedback(Component.literal("Generated " + out));
        return 1;
    }

    private static int generateStress(CommandContext<FabricClientCommandSource> context) {
        int dim = IntegerArgumentType.getInteger(context, "dim");
        // The size is part of the name, so dim 64 writes StressTest64.schem and different sizes
        // get different files.
        Path out = ArchetectPaths.schematicsDir().resolve("StressTest" + dim + ".schem");
        StressTestSchematicGenerator.generate(dim, out);
        context.getSource().sendFeedback(Component.literal("Generated " + out));
        return 1;
    }

    /**
     * Reports chunk cache coverage for the player's current selection:
     * cached vs missing chunk counts, the gap between the oldest and newest
     * cached chunk in minutes, and a sample of missing chunks.
     */
    private static int coverage(CommandContext<FabricClientCommandSource> context) {
        FabricClientCommandSource source = context.getSource();
        // A null key means there is no current server or world, so no cache can be looked up.
        String serverKey = ServerIdentity.current();
        if (serverKey == null) {
            source.sendFeedback(Component.literal("Archetect: not currently in a world."));
            return 0;
        }
        BlockPos min = SchematicSelection.min();
        BlockPos max = SchematicSelection.max();
        // Coverage needs both corners; with either one unset the command stops and returns 0.
        if (min == null || max == null) {
            source.sendFeedback(Component.literal("Archetect: no selection - use the selection wand first."));
            return 0;
        }

        ResourceKey<Level> dimension = source.getLevel().dimension();
        // An arithmetic shift by 4 is floor division by 16, giving the chunk coordinate even for
        // negatives: block x = -1 gives chunk -1, block x = 17 gives chunk 1.
        int minChunkX = min.getX() >> 4;
        int minChunkZ = min.getZ() >> 4;
        int maxChunkX = max.getX() >> 4;
        int maxChunkZ = max.getZ() >> 4;

        ChunkCacheCoverage.Result result = ChunkCacheCoverage.query(
            serverKey, dimension, minChunkX, minChunkZ, maxChunkX, maxChunkZ
        );
        // A region too large to check ends the command with 0 instead of reporting counts.
        if (result.tooLargeToCheck()) {
            source.sendFeedback(Component.literal(
                "Archetect: this selection is too large to check coverage for - narrow it down."
            ));
            return 0;
        }

        // The total is derived from the two counts, e.g. 12 cached and 4 missing gives 12/16.
        int totalChunks = result.cachedCount() + result.missingCount();
        source.sendFeedback(Component.literal(String.format(
            "Archetect cache coverage: %d/%d chunks cached, %d missing.",
            result.cachedCount(), totalChunks, result.missingCount()
        )));

        if (result.hasCachedChunks()) {
            // Milliseconds are converted to whole minutes with truncation, so 150,000 ms reports
            // 2; this is only done when cached chunks exist, because otherwise there are no oldest
            // or newest timestamps.
            long ageSpreadMinutes = (result.newestMillis() - result.oldestMillis()) / 60_000L;
            source.sendFeedback(Component.literal(
                "Cached chunks span " + ageSpreadMinutes + " minute(s) of age (oldest to newest)."
            ));
        }
        if (!result.missingSample().isEmpty()) {
            StringBuilder sample = new StringBuilder("Missing chunks include: ");
            for (int i = 0; i < result.missingSample().size(); i++) {
                if (i > 0) {
                    sample.append(", ");
                }
                ChunkPos pos = result.missingSample().get(i);
                // Each chunk is printed as x,z with ", " between entries, e.g. "Missing chunks
                // include: 3,-2, 4,-2".
                sample.append(pos.x()).append(',').append(pos.z());
            }
            // When the sample is shorter than the full list, the remainder is counted: 10 missing
            // with a 5-entry sample appends ", and 5 more".
            if (result.missingCount() > result.missingSample().size()) {
                sample.append(", and ").append(result.missingCount() - result.missingSample().size()).append(" more");
            }
            source.sendFeedback(Component.literal(sample.toString()));
        }
        return 1;
    }
}
