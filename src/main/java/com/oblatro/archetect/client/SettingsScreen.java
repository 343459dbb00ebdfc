/*
 * Builds the options screen for the settings kept in ArchetectSettings. init lays out centered
 * rows from the current window size. Each stepper row adds a label and minus and plus buttons that
 * call a delta callback, while its value text is recorded in stepperValues and drawn fresh each
 * frame by extractRenderState. Each toggle button flips its setting and then relabels itself.
 * Closing the screen hands control back to the screen that opened it.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.client.cache.ChunkCacheRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/// Archetect's settings screen: stepper rows for numeric settings, On/Off
/// toggles, and a link to chunk cache management.
final class SettingsScreen extends Screen {

    /**
     * Vertical pitch between rows, two pixels more than BUTTON_HEIGHT, so stacked buttons leave a
     * gap.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Toggle buttons are kept in fields so their click handlers can relabel them; the handlers
     * only run on a click, after init has assigned the fields.
     */
    private Button highlightAirButton;
    private Button placeAdjacentOnlyButton;
    private Button cacheChunksButton;

    SettingsScreen(Screen parent) {
        super(Component.literal("Archetect - Settings"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // init runs again whenever the screen is rebuilt, such as after a resize, so old value
        // boxes are dropped before the rows register them again.
        stepperValues.clear();
        int centerX = this.width / 2;

        // Fixed element widths; each row is centered.
        int minusW = 20;
        int valueW = 60;
        int plusW = 20;
        int gap = 3;
        int labelW = 130;
        // With these widths a stepper row is 130+3+20+3+60+3+20 = 239 pixels, so rowX sits 119
        // pixels left of center.
        int rowWidth = labelW + gap + minusW + gap + valueW + gap + plusW;
        int rowX = centerX - rowWidth / 2;

        // Four stepper rows + three toggle rows + "Manage Chunk Cache..." + Done,
        // stacked with a group gap that shrinks when the window is short.
        int doneY = this.height - 28;
        int manageY = doneY - BUTTON_HEIGHT - 4;
        int groupGap = 8;
        int rowsTop = Math.max(24, this.height / 2 - 100);
        // The sum is the bottom of the last toggle row, which starts six rows down. Example:
        // height 240 gives doneY 212, manageY 188 and rowsTop 24, and 24+132+8+20 = 184 does not
        // exceed 184, so the gap stays 8.
        if (rowsTop + 6 * ROW_HEIGHT + groupGap + BUTTON_HEIGHT > manageY - 4) {
            groupGap = 2;
            // Pulls the rows up so the last toggle ends 4 pixels above the manage button, but
            // never above y 24. At height 200 the target is negative, so rowsTop stays 24.
            rowsTop = Math.max(24, Math.min(rowsTop, manageY - 4 - (6 * ROW_HEIGHT + groupGap + BUTTON_HEIGHT)));
        }

        // Each click moves opacity by 5 percent; any bounds are left to the setter.
        addStepperRow(rowX, rowsTop, labelW, minusW, valueW, plusW, gap, "Ghost Opacity",
                () -> ArchetectSettings.ghostOpacityPercent() + "%",
                delta -> ArchetectSettings.setGhostOpacityPercent(ArchetectSettings.ghostOpacityPercent() + delta * 5));
        addStepperRow(rowX, rowsTop + ROW_HEIGHT, labelW, minusW, valueW, plusW, gap, "Render Distance",
                () -> ArchetectSettings.renderDistanceChunks() + " chunks",
                delta -> ArchetectSettings.setRenderDistanceChunks(ArchetectSettings.renderDistanceChunks() + delta));
        addStepperRow(rowX, rowsTop + 2 * ROW_HEIGHT, labelW, minusW, valueW, plusW, gap, "Z-Fight Offset",
                () -> String.valueOf(ArchetectSettings.zFightOffset()),
                delta -> ArchetectSettings.setZFightOffset(ArchetectSettings.zFightOffset() + delta));
        // Each click moves the budget by 100 MB.
        addStepperRow(rowX, rowsTop + 3 * ROW_HEIGHT, labelW, minusW, valueW, plusW, gap, "Cache Budget (Default)",
                () -> ArchetectSettings.chunkCacheBudgetMb() + " MB",
                delta -> ArchetectSettings.setChunkCacheBudgetMb(ArchetectSettings.chunkCacheBudgetMb() + delta * 100));

        // Toggle rows — a single On/Off button per Boolean; same centered
        // layout as the steppers.
        int toggleRowWidth = labelW + gap + 100;
        // Toggle rows are 130+3+100 = 233 pixels wide, so they are centered on their own rather
        // than on the 239-pixel stepper rows.
        int toggleRowX = centerX - toggleRowWidth / 2;
        addRenderableWidget(new StringWidget(toggleRowX, rowsTop + 4 * ROW_HEIGHT + groupGap, labelW, BUTTON_HEIGHT, Component.literal("Highlight Air"), this.font));
        highlightAirButton = addRenderableWidget(Button.builder(highlightAirLabel(), b -> {
            // Reads the stored value at click time, flips it, then rebuilds the label from the new
            // value.
            ArchetectSettings.setHighlightAir(!ArchetectSettings.highlightAir());
            highlightAirButton.setMessage(highlightAirLabel());
        }).bounds(toggleRowX + labelW + gap, rowsTop + 4 * ROW_HEIGHT + groupGap, 100, BUTTON_HEIGHT).build());
        addRenderableWidget(new StringWidget(toggleRowX, rowsTop + 4 * ROW_HEIGHT
                + groupGap + ROW_HEIGHT, labelW, BUTTON_HEIGHT, Component.literal("Place Adjacent Only"), this.font));
        placeAdjacentOnlyButton = addRenderableWidget(Button.builder(placeAdjacentOnlyLabel(), b -> {
            ArchetectSettings.setPlaceAdjacentOnly(!ArchetectSettings.placeAdjacentOnly());
            placeAdjacentOnlyButton.setMessage(placeAdjacentOnlyLabel());
        }).bounds(toggleRowX + labelW + gap, rowsTop + 4 * ROW_HEIGHT + groupGap + ROW_HEIGHT, 100, BUTTON_HEIGHT).build());

        addRenderableWidget(new StringWidget(toggleRowX, rowsTop + 6 * ROW_HEIGHT + groupGap, labelW, BUTTON_HEIGHT, Component.literal("Cache Chunks To Disk"), this.font));
        cacheChunksButton = addRenderableWidget(Button.builder(cacheChunksLabel(), b -> {
            boolean enabled = !ArchetectSettings.chunkCachingEnabled();
            ArchetectSettings.setChunkCachingEnabled(enabled);
            // Flush the rolling buffer to disk when caching is turned on.
            if (enabled) {
                ChunkCacheRecorder.flushRollingBufferToDisk();
            }
            cacheChunksButton.setMessage(cacheChunksLabel());
        }).bounds(toggleRowX + labelW + gap, rowsTop + 6 * ROW_HEIGHT + groupGap, 100, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("Manage Chunk Cache..."),
                b -> this.minecraft.gui.setScreen(new CacheServersScreen(this)))
                .bounds(centerX - 90, manageY, 180, BUTTON_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(centerX - 50, doneY, 100, BUTTON_HEIGHT).build());
    }

    /**
     * Placement and text source for one value box between a stepper's minus and plus buttons; the
     * supplier is called on every frame.
     */
    private record StepperValue(int x, int y, int width, Supplier<String> format) {
    }

    private final List<StepperValue> stepperValues = new ArrayList<>();

    private void addStepperRow(int x, int y, int labelW, int minusW, int valueW, int plusW, int gap,
                               String label, Supplier<String> formatValue,
                               IntConsumer applyDelta) {
        addRenderableWidget(new StringWidget(x, y, labelW, BUTTON_HEIGHT, Component.literal(label), this.font));
        // The value box starts after the label, the minus button and two gaps, which is x + 156
        // with the fixed widths.
        int valueX = x + labelW + gap + minusW + gap;
        addRenderableWidget(Button.builder(Component.literal("-"), b -> applyDelta.accept(-1))
                .bounds(x + labelW + gap, y, minusW, BUTTON_HEIGHT).build());
        addRenderableWidget(Button.builder(Component.literal("+"), b -> applyDelta.accept(1))
                .bounds(valueX + valueW + gap, y, plusW, BUTTON_HEIGHT).build());
        // Only the box geometry and its supplier are stored; no widget holds the text, so nothing
        // has to be updated when a value changes.
        stepperValues.add(new StepperValue(valueX, y, valueW, formatValue));
    }

    private static Component highlightAirLabel() {
        return Component.literal(ArchetectSettings.highlightAir() ? "On" : "Off");
    }

    private static Component placeAdjacentOnlyLabel() {
        return Component.literal(ArchetectSettings.placeAdjacentOnly() ? "On" : "Off");
    }

    private static Component cacheChunksLabel() {
        return Component.literal(ArchetectSettings.chunkCachingEnabled() ? "On" : "Off");
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after the widgets at y 10, above the highest row top of 24.
        graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        // Each formatted value is read again every frame, so a minus or plus click shows up at
        // once.
        for (StepperValue value : stepperValues) {
            GuiRowHelpers.drawValueBox(graphics, this.font, value.format().get(),
                    value.x(), value.y(), value.width(), BUTTON_HEIGHT);
        }
    }
}
