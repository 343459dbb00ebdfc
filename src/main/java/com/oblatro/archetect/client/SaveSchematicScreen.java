/*
 * Lets the user adjust the two corners of the shared SchematicSelection, check that the region can
 * be captured, and write it to the schematics directory. init() builds the layout and starts a
 * coverage check. Each coordinate edit rewrites a corner and checks again, and tick() repeats the
 * check on a countdown. recheckCoverage() turns the block bounds into chunk bounds, asks
 * ChunkCacheCoverage about them, and stores the answer in coverageComplete, which also gates the
 * Save button. save() runs a fresh check, captures the blocks, records the region and starts an
 * asynchronous write. The write's outcome is sent back to the status label through the client's
 * execute queue.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.ArchetectPaths;
import com.oblatro.archetect.client.cache.ChunkCacheCoverage;
import com.oblatro.archetect.client.cache.SavedRegions;
import com.oblatro.archetect.client.cache.ServerIdentity;
import com.oblatro.archetect.client.cache.TempSelectionCache;
import com.oblatro.archetect.schematic.SchematicData;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Screen for saving the current selection as a schematic file. The two
 * selection corners can be edited per axis, a file name and output format
 * chosen, and saving is only enabled while every chunk in the selection is
 * available (coverage is rechecked every 10 ticks while open).
 */
final class SaveSchematicScreen extends Screen {

    /**
     * Vertical step between coordinate rows: the X, Y and Z rows sit at start, start + 22 and
     * start + 44.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * At the client's 20 ticks per second, 10 ticks is roughly half a second between periodic
     * checks.
     */
    private static final int COVERAGE_RECHECK_INTERVAL_TICKS = 10;

    /**
     * Hold the typed text for each axis; updatePoint1/updatePoint2 read all three boxes of a point
     * together.
     */
    private EditBox point1XBox, point1YBox, point1ZBox;
    private EditBox point2XBox, point2YBox, point2ZBox;
    private EditBox nameBox;
    private final Screen parent;

    /**
     * Read only when the output path is built, where it supplies the file extension; the format
     * button's callback keeps it in step.
     */
    private SaveFormat selectedFormat = SaveFormat.ARCHETECT;

    private Button saveButton;
    private Button overlayButton;
    private MultiLineTextWidget statusLabel;
    private MultiLineTextWidget coverageLabel;

    /**
     * Written by every path through recheckCoverage; save() reads it straight after a fresh check.
     */
    private boolean coverageComplete;
    /**
     * Counted down in tick() and reset to the interval at the top of recheckCoverage, so any check
     * started by an edit or a save pushes the next periodic one back.
     */
    private int ticksUntilCoverageRecheck;

    /**
     * The parent screen is kept so onClose (and the Done button) can return to it.
     */
    SaveSchematicScreen(Screen parent) {
        super(Component.literal("Archetect - Save Schematic"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Opening the screen always turns the selection overlay on, whatever its earlier state;
        // the overlay button can hide it again.
        SchematicSelection.setVisible(true);

        LocalPlayer player = minecraft.player;
        // With no selection and a player present, both corners are set to the player's block
        // position, giving a 1x1x1 selection whose coordinates seed the rows below.
        if (!SchematicSelection.hasSelection() && player != null) {
            BlockPos here = player.blockPosition();
            SchematicSelection.setPoint1(here);
            SchematicSelection.setPoint2(here);
        }

        // --- Side-by-side point controls ---
        int centerX = width / 2;
        int start = 0;
        int labelWidth = 12, buttonWidth = 20, valueWidth = 50, buttonRightWidth = 20, spacing = 3;
        // 12 + 3 + 20 + 3 + 50 + 3 + 20 = 111 pixels per point column.
        int groupWidth = labelWidth + spacing + buttonWidth + spacing + valueWidth + spacing + buttonRightWidth;
        
        int sideBySideSpacing = 24;
        // Total is 2 * 111 + 24 = 246, so point 1 starts at centerX - 123 and ends at centerX -
        // 12, and point 2 starts at centerX + 12, leaving the 24-pixel gap centred on the screen.
        int controlsTotalWidth = (groupWidth * 2) + sideBySideSpacing;
        int point1startX = centerX - controlsTotalWidth / 2;
        int point2startX = centerX + (sideBySideSpacing / 2);

        // Headers sit 90 pixels above the vertical centre, with the rows starting 16 pixels below
        // them.
        int headerY = height / 2 - 90;
        addRenderableWidget(new net.minecraft.client.gui.components.StringWidget(point1startX, headerY, groupWidth, 12, Component.literal("Point 1"), font));
        addRenderableWidget(new net.minecraft.client.gui.components.StringWidget(point2startX, headerY, groupWidth, 12, Component.literal("Point 2"), font));

        start = headerY + 16;
        BlockPos point1 = SchematicSelection.point1(), point2 = SchematicSelection.point2();

        // Point 1 Controls
        point1XBox = GuiRowHelpers.addCoordRow(w -> addRenderableWidget(w), font, point1startX, start, labelWidth, buttonWidth, valueWidth, buttonRightWidth, spacing, "X", point1.getX(), this::updatePoint1);
        // Each row of a point gets the same callback, which rebuilds the whole corner from all
        // three boxes rather than from the one changed axis.
        point1YBox = GuiRowHelpers.addCoordRow(w -> addRenderableWidget(w), font, point1startX, start + ROW_HEIGHT, labelWidth, buttonWidth, valueWidth, buttonRightWidth, spacing, "Y", point1.getY(), this::updatePoint1);
        point1ZBox = GuiRowHelpers.addCoordRow(w -> addRenderableWidget(w), font, point1startX, start + 2 * ROW_HEIGHT, labelWidth, buttonWidth, valueWidth, buttonRightWidth, spacing, "Z", point1.getZ(), this::updatePoint1);

        // Point 2 Controls
        point2XBox = GuiRowHelpers.addCoordRow(w -> addRenderableWidget(w), font, point2startX, start, labelWidth, buttonWidth, valueWidth, buttonRightWidth, spacing, "X", point2.getX(), this::updatePoint2);
        point2YBox = GuiRowHelpers.addCoordRow(w -> addRenderableWidget(w), font, point2startX, start + ROW_HEIGHT, labelWidth, buttonWidth, valueWidth, buttonRightWidth, spacing, "Y", point2.getY(), this::updatePoint2);
        point2ZBox = GuiRowHelpers.addCoordRow(w -> addRenderableWidget(w), font, point2startX, start + 2 * ROW_HEIGHT, labelWidth, buttonWidth, valueWidth, buttonRightWidth, spacing, "Z", point2.getZ(), this::updatePoint2);

        // Skips the three coordinate rows (66 pixels) plus a 14-pixel gap before the name row.
        start += 3 * ROW_HEIGHT + 14;

        // Name & Format Section
        String nameLabel = "Name:";
        int nameLabelWidth = 40, nameBoxWidth = 160, formatCycleWidth = 115, nameRowSpacing = 3;
        // 40 + 3 + 160 + 3 + 115 = 321 pixels, so the row starts at centerX - 160 and stays
        // centred.
        int nameTotalWidth = nameLabelWidth + nameRowSpacing + nameBoxWidth + nameRowSpacing + formatCycleWidth;
        int nameStartX = centerX - nameTotalWidth / 2;
        
        addRenderableWidget(new net.minecraft.client.gui.components.StringWidget(nameStartX, start, nameLabelWidth, 20, Component.literal(nameLabel), font));
        
        this.nameBox = new EditBox(font, nameStartX + nameLabelWidth + nameRowSpacing, start, nameBoxWidth, 20, Component.literal("Name"));
        nameBox.setHint(Component.literal("Name File").setStyle(EditBox.DEFAULT_HINT_STYLE));
        
        // Caps the typed name at 64 characters; the name is sanitised later in save().
        nameBox.setMaxLength(64);
        addRenderableWidget(nameBox);

        // Starts on ARCHETECT to match the field's initial value; each click stores the new choice
        // in selectedFormat.
        net.minecraft.client.gui.components.CycleButton<SaveFormat> formatCycle = net.minecraft.client.gui.components.CycleButton.builder((SaveFormat format) -> Component.literal(format.displayName), SaveFormat.ARCHETECT)
                .withValues(SaveFormat.ARCHETECT, SaveFormat.SCHEM, SaveFormat.LITEMATIC, SaveFormat.SCHEMATIC)
                .create(nameStartX + nameLabelWidth + nameRowSpacing + nameBoxWidth + nameRowSpacing, start, formatCycleWidth, 20,
                        Component.literal("Format"), (button, format) -> selectedFormat = format);
        
        addRenderableWidget(formatCycle);

        int infoWidth = width - 20;
        // Lays the page out upwards from the bottom: the status block is two 9-pixel rows above an
        // 8-pixel margin, and the overlay button and then the Save/Done row sit 24 pixels above
        // each other.
        int statusY = height - 8 - LINE_HEIGHT * STATUS_MAX_ROWS;
        int overlayY = statusY - BUTTON_HEIGHT - 4;
        int buttonY = overlayY - BUTTON_HEIGHT - 4;
        int coverageY = start + 22;
        // The coverage text fills the space between the name row and the buttons. On a
        // 240-pixel-high screen, coverageY = 148 and buttonY = 166, giving (166 - 148 - 4) / 9 = 1
        // row. The floor of 1 keeps a row when the space is negative.
        int coverageMaxRows = Math.max(1, (buttonY - coverageY - 4) / LINE_HEIGHT);
        // Created at centerX but moved every frame by centerTextWidgets, because its width depends
        // on the current message.
        coverageLabel = addRenderableWidget(new MultiLineTextWidget(centerX, coverageY, Component.literal(""), font).setMaxWidth(infoWidth).setMaxRows(coverageMaxRows));
        saveButton = addRenderableWidget(Button.builder(Component.literal("Save"), b -> save()).bounds(centerX - 105, buttonY, 100, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose()).bounds(centerX + 5, buttonY, 100, BUTTON_HEIGHT).build());
        // The click handler reads the overlayButton field, which is already assigned by the time
        // any click can happen, and relabels the button after toggling.
        overlayButton = addRenderableWidget(Button.builder(overlayLabel(), b -> { SchematicSelection.toggleVisible(); overlayButton.setMessage(overlayLabel()); }).bounds(centerX - 75, overlayY, 150, BUTTON_HEIGHT).build());

        statusLabel = addRenderableWidget(new MultiLineTextWidget(centerX, statusY, Component.literal(""), font).setMaxWidth(infoWidth).setMaxRows(STATUS_MAX_ROWS));
        // Sets the Save button's state and coverage text before the first frame is drawn.
        recheckCoverage();
    }

    private static final int STATUS_MAX_ROWS = 2;

    /**
     * Pixel height per text row, used to size both text blocks.
     */
    private static final int LINE_HEIGHT = 9;

    /**
     * Keeps the coverage and status text blocks horizontally centered on the
     * screen; called every frame before rendering.
     */
    private void centerTextWidgets() {
        int centerX = width / 2;
        // The null checks cover any call made before init() has created the labels.
        if (coverageLabel != null) coverageLabel.setX(centerX - coverageLabel.getWidth() / 2);
        if (statusLabel != null) statusLabel.setX(centerX - statusLabel.getWidth() / 2);
    }

    @Override
    public void tick() {
        super.tick();
        ticksUntilCoverageRecheck--;
        // Once the countdown reaches zero, the check runs again and resets it.
        if (ticksUntilCoverageRecheck <= 0) recheckCoverage();
    }

    @Override
    public void onClose() {
        // Returns to the parent screen instead of closing all screens; the Done button also comes
        // here.
        minecraft.gui.setScreen(parent);
    }

    /**
     * Re-checks whether every chunk of the current selection is available,
     * either cached for the current server/world or currently loaded, and
     * enables or disables the Save button accordingly, naming what's missing
     * if not. An unidentifiable server or a selection reported as
     * {@link ChunkCacheCoverage.Result#tooLargeToCheck()} always counts as
     * not covered.
     */
    private void recheckCoverage() {
        // Reset first so that the early returns below also wait a full interval before the next
        // periodic check.
        ticksUntilCoverageRecheck = COVERAGE_RECHECK_INTERVAL_TICKS;
        if (minecraft == null || minecraft.level == null) {
            coverageComplete = false;
            saveButton.active = false;
            return;
        }
        BlockPos min = SchematicSelection.min(), max = SchematicSelection.max();
        if (min == null || max == null) {
            coverageComplete = false;
            saveButton.active = false;
            coverageLabel.setMessage(Component.literal("No selection to save"));
            return;
        }
        String serverKey = ServerIdentity.current();
        if (serverKey == null) {
            coverageComplete = false;
            saveButton.active = false;
            coverageLabel.setMessage(Component.literal("Archetect: could not identify this server/world - can't check coverage."));
            return;
        }
        ClientLevel level = minecraft.level;
        net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension = level.dimension();
        // An arithmetic shift floors towards negative infinity, so block -1 maps to chunk -1 and
        // block 17 to chunk 1, matching chunk boundaries on both sides of zero.
        int minChunkX = min.getX() >> 4, minChunkZ = min.getZ() >> 4;
        int maxChunkX = max.getX() >> 4, maxChunkZ = max.getZ() >> 4;

        // Besides the cache, a chunk counts as available when getChunkNow returns it, meaning it
        // is loaded on the client right now.
        ChunkCacheCoverage.Result result = ChunkCacheCoverage.query(serverKey, dimension,
                minChunkX, minChunkZ, maxChunkX, maxChunkZ,
                (cx, cz) -> level.getChunkSource().getChunkNow(cx, cz) != null);

        if (result.tooLargeToCheck()) {
            coverageComplete = false;
            saveButton.active = false;
            coverageLabel.setMessage(Component.literal("This selection is too large to check coverage for - narrow it down before saving."));
            return;
        }
        // Saving is allowed only when no chunk in the range is missing.
        coverageComplete = result.missingCount() == 0;
        saveButton.active = coverageComplete;
        if (coverageComplete) {
            coverageLabel.setMessage(Component.literal("All " + result.cachedCount() + " chunk(s) covered - ready to save."));
        } else {
            StringBuilder msg = new StringBuilder();
            // When TempSelectionCache reports it is full, a memory warning comes before the
            // missing-chunk details.
            if (TempSelectionCache.status().full()) msg.append("Selection too large to hold in memory - shrink it or save in pieces. ");
            // The total is cached + missing, for example "3 of 12 chunk(s)" when 9 are cached.
            msg.append(result.missingCount()).append(" of ").append(result.cachedCount() + result.missingCount()).append(" chunk(s) not yet available - walk there to load them. Missing: ");
            for (int i = 0; i < result.missingSample().size(); i++) {
                if (i > 0) msg.append(", ");
                net.minecraft.world.level.ChunkPos c = result.missingSample().get(i);
                // Each sampled chunk is shown by the block coordinates of its minimum corner, so
                // chunk (-2, 3) appears as -32,48.
                msg.append(c.x() * 16).append(',').append(c.z() * 16);
            }
            // The sample can be shorter than the full count: 12 missing with a 5-entry sample adds
            // ", and 7 more".
            if (result.missingCount() > result.missingSample().size()) msg.append(", and ").append(result.missingCount() - result.missingSample().size()).append(" more");
            // The hint about turning on chunk caching appears only while the setting is off.
            if (!ArchetectSettings.chunkCachingEnabled()) {
                msg.append(" Chunk caching is off in Settings - turn it on so revisiting these chunks caches them for next time.");
            }
            coverageLabel.setMessage(Component.literal(msg.toString()));
        }
    }

    private static Component overlayLabel() { return Component.literal(SchematicSelection.visible() ? "Hide Overlay" : "Show Overlay"); }

    /**
     * Ignores its argument and rebuilds point 1 from the current text of all three boxes, then
     * checks coverage again so the Save button follows the edit.
     */
    private void updatePoint1(int absolute) {
        SchematicSelection.setPoint1(new BlockPos(
                GuiRowHelpers.parseOrKeep(point1XBox.getValue(), 0),
                GuiRowHelpers.parseOrKeep(point1YBox.getValue(), 0),
                GuiRowHelpers.parseOrKeep(point1ZBox.getValue(), 0)));
        recheckCoverage();
    }

    /**
     * Same as updatePoint1, but for the second corner.
     */
    private void updatePoint2(int absolute) {
        SchematicSelection.setPoint2(new BlockPos(
                GuiRowHelpers.parseOrKeep(point2XBox.getValue(), 0),
                GuiRowHelpers.parseOrKeep(point2YBox.getValue(), 0),
                GuiRowHelpers.parseOrKeep(point2ZBox.getValue(), 0)));
        recheckCoverage();
    }

    private void save() {
        if (minecraft == null || minecraft.level == null) return;
        // Checks again instead of trusting the last periodic result, which can be up to 10 ticks
        // old; chunks may have unloaded since then.
        recheckCoverage();
        if (!coverageComplete) return;

        BlockPos min = SchematicSelection.min(), max = SchematicSelection.max();
        if (min == null || max == null) { statusLabel.setMessage(Component.literal("No selection to save")); return; }

        String baseName = nameBox.getValue().trim();
        if (baseName.isEmpty()) baseName = "schematic";
        // A blank name becomes "schematic". Any character other than letters, digits, space,
        // underscore and hyphen becomes "_", so "my/house.v2" becomes "my_house_v2" and cannot add
        // path segments when resolved.
        String safeName = baseName.replaceAll("[^a-zA-Z0-9 _-]", "_");
        
        SchematicData data;
        try {
            // Only IllegalArgumentException is caught here; it is logged to both logs and shown in
            // the status label.
            data = SchematicCapture.capture(minecraft.level, min, max);
        } catch (IllegalArgumentException e) {
            Archetect.LOGGER.error("[SaveSchematicScreen] capture failed", e);
            ArchetectLog.log("Save failed: could not capture selection: " + e.getMessage());
            statusLabel.setMessage(Component.literal("Capture failed: " + e.getMessage()));
            return;
        }
        data.setName(safeName);
        // The author is the local player's profile name, and is left unset when there is no
        // player.
        if (minecraft.player != null) data.setAuthor(minecraft.player.getGameProfile().name());
        String serverKey = ServerIdentity.current();
        if (serverKey != null) {
            // The saved region is recorded here, before the asynchronous write starts.
            SavedRegions.recordSave(serverKey, minecraft.level.dimension(), min, max);
        }
        java.nio.file.Path outputPath = ArchetectPaths.schematicsDir().resolve(safeName + selectedFormat.extension);
        statusLabel.setMessage(Component.literal("Saving " + data.getWidth() + "x" + data.getHeight() + "x" + data.getLength() + " to " + outputPath + "..."));
        // Counted before the write so the completion message can report it; a nonzero count is
        // logged but does not stop the save.
        int unspecifiedCount = data.countUnspecified();
        if (unspecifiedCount > 0) {
            Archetect.LOGGER.error("[SaveSchematicScreen] BUG: coverage reported complete but capture still produced {} unspecified position(s) in {} - the coverage gate should have prevented this save entirely", unspecifiedCount, outputPath);
        }
        // Captured into a local for the callbacks, which may run off the client thread; mc.execute
        // hands their label updates back to it.
        net.minecraft.client.Minecraft mc = minecraft;
        com.oblatro.archetect.schematic.SchematicLoader.saveAsync(data, outputPath)
                .thenRun(() -> {
                    Archetect.LOGGER.info("[SaveSchematicScreen] saved {} ({}x{}x{}, {} palette entries) to {}",
                            safeName, data.getWidth(), data.getHeight(), data.getLength(), data.getPalette().size(), outputPath);
                    String msg = unspecifiedCount > 0
                            ? "Saved " + outputPath + " - but this is a bug: " + unspecifiedCount + " position(s) were unspecified despite coverage passing. Please report this."
                            : "Saved " + outputPath;
                    mc.execute(() -> statusLabel.setMessage(Component.literal(msg)));
                }).exceptionally(e -> {
                    // Unwrap CompletionException / UncheckedIOException wrappers so the
                    // user-facing message names the underlying failure.
                    Throwable root = e;
                    // Peels wrappers only while the cause is non-null, so
                    // CompletionException(UncheckedIOException(IOException)) reduces to the
                    // IOException.
                    while (root.getCause() != null && (root instanceof java.util.concurrent.CompletionException || root instanceof java.io.UncheckedIOException)) {
                        root = root.getCause();
                    }
                    // The full wrapped exception goes to the main log; the short log and the label
                    // get only the root message.
                    Archetect.LOGGER.error("[SaveSchematicScreen] failed to save to {}", outputPath, e);
                    ArchetectLog.log("Save failed: " + outputPath.getFileName() + ": " + root.getMessage());
                    Throwable rootCause = root;
                    mc.execute(() -> statusLabel.setMessage(Component.literal("Save failed: " + rootCause.getMessage())));
                    // Returning null completes the derived future normally, so the failure is
                    // handled here and not passed on.
                    return null;
                });
    }

    @Override
    public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Re-centring before super draws the widgets means label width changes show up in the same
        // frame.
        centerTextWidgets();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title is drawn centred 10 pixels from the top, above the widgets.
        graphics.centeredText(font, title, width / 2, 10, 0xFFFFFFFF);
    }

    /**
     * Pairs each file extension with its button label; the withValues order in init() sets the
     * cycling order.
     */
    private enum SaveFormat {
        ARCHETECT(".archetect", "Archetect"),
        SCHEM(".schem", "Schem"),
        LITEMATIC(".litematic", "Litematic"),
        SCHEMATIC(".schematic", "Schematic");

        final String extension;
        final String displayName;

        SaveFormat(String extension, String displayName) {
            this.extension = extension;
            this.displayName = displayName;
        }
    }
}
