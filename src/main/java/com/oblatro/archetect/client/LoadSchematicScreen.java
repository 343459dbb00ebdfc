/*
 * Runs a picker screen that lists the supported schematic files in the schematics folder, sorted
 * by name. Clicking a row selects that file and enables the Load button. Load starts an
 * asynchronous read and uses mc.execute to pass the result back to the client thread. There the
 * data goes to the ghost renderer, the anchor is set at the player, and the status label is
 * updated. On failure, the wrapped cause is unwrapped, then logged and shown in the status label.
 * init must run before select or load, because both of them use widgets that init creates.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.schematic.SchematicLoader;
import com.mojang.blaze3d.Blaze3D;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * File picker for loading a schematic into the ghost-preview overlay. Lists the
 * supported files in the `ArchetectPaths.schematicsDir()` folder
 * (`.schem`/`.litematic`/`.schematic`/`.archetect`), loads the selected one off the
 * render thread via `SchematicLoader.loadAsync()`, and anchors it to the player
 * via `SchematicPlacement.groundedAnchor`.
 */
final class LoadSchematicScreen extends Screen {
    /**
     * Resolved once, when the class loads. The listing, the Open Folder button and both header
     * lines all use this same directory.
     */
    private static final Path SCHEMATICS_DIR = ArchetectPaths.schematicsDir();

    private final Screen parent;
    /**
     * Holds the result of the most recent scan. extractRenderState reads its size to show the file
     * count.
     */
    private List<Path> files = List.of();

    private FileList list;
    private StringWidget statusLabel;
    private Button loadButton;

    LoadSchematicScreen(Screen parent) {
        super(Component.literal("Archetect - Load Schematic"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // The folder is scanned again each time init runs, so files added since the last scan
        // appear whenever the screen is re-initialised.
        files = listSchematicFiles();

        int listTop = 32;
        // The list fills the rows from 32 down to height-62. This leaves space for the buttons at
        // height-50 and the status line at height-26.
        int listBottom = height - 62;
        list = new FileList(minecraft, width, listBottom - listTop, listTop, 20);
        for (Path file : files) {
            list.addRow(new FileEntry(file));
        }
        addRenderableWidget(list);

        addRenderableWidget(Button.builder(Component.literal("Open Folder"), b ->
                        Blaze3D.openPath(SCHEMATICS_DIR.toAbsolutePath()))
                .bounds(width / 2 - 145, height - 50, 90, 20).build());
        loadButton = addRenderableWidget(Button.builder(Component.literal("Load"), b -> load())
                .bounds(width / 2 - 45, height - 50, 90, 20).build());
        // Stays disabled until select() is called by clicking a row.
        loadButton.active = false;
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 + 55, height - 50, 90, 20).build());

        // Status label: selection / loading / result messages, or
        // "No schematics found in <path>" (left-truncated) when the folder is empty.
        statusLabel = addRenderableWidget(new StringWidget(width / 2 - 200, height - 26, 400, 12,
                Component.literal(""), font));
        // The only case that sets a message during init. In all other cases the label stays blank
        // until a row is selected.
        if (files.isEmpty()) {
            GuiRowHelpers.setCenteredMessage(statusLabel,
                    GuiRowHelpers.fitPathToWidth(font, "No schematics found in ", SCHEMATICS_DIR + "/", width - 20),
                    width / 2);
        }
    }

    /**
     * Creates the folder first so that Open Folder has a directory to open. If creating or listing
     * fails, the method logs a warning and returns an empty list, and the screen then shows the
     * "No schematics found" message.
     */
    private static List<Path> listSchematicFiles() {
        try {
            Files.createDirectories(SCHEMATICS_DIR);
        } catch (IOException e) {
            Archetect.LOGGER.warn("[LoadSchematicScreen] could not create {}", SCHEMATICS_DIR, e);
            return List.of();
        }
        try (Stream<Path> stream = Files.list(SCHEMATICS_DIR)) {
            List<Path> found = new ArrayList<>();
            stream.filter(LoadSchematicScreen::isSchematicFile).forEach(found::add);
            // Sorting ignores case, so "a.schem", "B.litematic" and "c.schematic" appear in that
            // order.
            found.sort(Comparator.comparing(p -> p.getFileName().toString(), String.CASE_INSENSITIVE_ORDER));
            return found;
        } catch (IOException e) {
            Archetect.LOGGER.warn("[LoadSchematicScreen] could not list {}", SCHEMATICS_DIR, e);
            return List.of();
        }
    }

    /**
     * The name is lowercased with Locale.ROOT, so "House.SCHEM" matches. isRegularFile rules out
     * directories whose names end in one of these suffixes.
     */
    private static boolean isSchematicFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return Files.isRegularFile(path)
                && (name.endsWith(".schem") || name.endsWith(".litematic") || name.endsWith(".schematic")
                || name.endsWith(".archetect"));
    }

    /**
     * Stays null until a row is clicked, and load() does nothing while it is null.
     */
    private Path selected;

    private void select(Path file) {
        selected = file;
        loadButton.active = true;
        statusLabel.setMessage(Component.literal("Selected " + file.getFileName()));
    }

    private void load() {
        if (selected == null) return;
        // Copied into a local so the callbacks still report the file that was being loaded, even
        // if another row is selected before loading finishes.
        Path file = selected;
        statusLabel.setMessage(Component.literal("Loading " + file.getFileName() + "..."));
        Minecraft mc = minecraft;
        SchematicLoader.loadAsync(file)
                .thenAccept(data -> mc.execute(() -> {
                    SchematicGhostRenderer.load(data);
                    // With no player present, the data is still loaded but the anchor is left
                    // unchanged.
                    if (mc.player != null) {
                        SchematicPlacement.setAnchor(SchematicPlacement.groundedAnchor(mc.player));
                    }
                    statusLabel.setMessage(Component.literal("Loaded " + file.getFileName() + " ("
                            + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength() + ")"));
                }))
                .exceptionally(e -> {
                    // Unwrap CompletionException / UncheckedIOException layers so the
                    // log line and status message show the real underlying error text.
                    Throwable cause = e;
                    // Worked example: a CompletionException wrapping an UncheckedIOException that
                    // wraps an IOException unwraps down to the IOException. The loop stops at the
                    // first exception of any other type.
                    while (cause.getCause() != null
                            && (cause instanceof CompletionException || cause instanceof UncheckedIOException)) {
                        cause = cause.getCause();
                    }
                    final Throwable rootCause = cause;
                    // The log receives the full wrapped exception with its stack trace, while the
                    // chat log and the status label show only the root cause's message.
                    Archetect.LOGGER.error("[LoadSchematicScreen] failed to load {}", file, e);
                    ArchetectLog.log("Load failed: " + file.getFileName() + ": " + rootCause.getMessage());
                    mc.execute(() -> statusLabel.setMessage(
                            Component.literal("Failed to load " + file.getFileName() + ": " + rootCause.getMessage())));
                    // exceptionally requires a value to be returned. Returning null completes the
                    // resulting future normally.
                    return null;
                });
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one rather than closing all the way to the
        // game.
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
        // The count reflects the scan from the last init. The path is left-truncated so that its
        // tail fits within width-20.
        graphics.centeredText(font,
                GuiRowHelpers.fitPathToWidth(font, files.size() + " schematic(s) in ", SCHEMATICS_DIR + "/", width - 20),
                width / 2, 20, 0xFFA0A0A0);
    }

    /**
     * Exists only to give the outer screen access to the protected addEntry method.
     */
    private final class FileList extends ObjectSelectionList<FileEntry> {
        FileList(Minecraft mc, int width, int height, int y, int itemHeight) {
            super(mc, width, height, y, itemHeight);
        }

        void addRow(FileEntry entry) {
            addEntry(entry);
        }
    }

    private final class FileEntry extends ObjectSelectionList.Entry<FileEntry> {
        private final Path file;

        FileEntry(Path file) {
            this.file = file;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The file name is fitted to the content width minus 8 and drawn 4 pixels in from the
            // left, which leaves a margin on both sides.
            graphics.text(LoadSchematicScreen.this.font,
                    GuiRowHelpers.fitToWidth(LoadSchematicScreen.this.font, file.getFileName().toString(),
                            getContentWidth() - 8),
                    getContentX() + 4, getContentY() + 6, 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            // A click, single or double, only selects the file. Loading still needs the Load
            // button.
            LoadSchematicScreen.this.select(file);
            return true;
        }

        @Override
        public Component getNarration() {
            return Component.literal(file.getFileName().toString());
        }
    }
}
