/*
 * Builds the schematic control panel. It has a top row of navigation buttons, three anchor
 * coordinate rows in the centre, a left column for materials and printer controls, a right column
 * for visibility, move, flip and rotate, and a layer stepper near the bottom. Most buttons change
 * static state in SchematicPlacement, PrinterSettings or SchematicGhostRenderer. The printer
 * status and place-delay boxes are painted each frame from that state rather than added as
 * widgets, so init saves their geometry in fields for extractRenderState to reuse. Unload and the
 * printer confirmation open a fresh instance of this screen, which rebuilds every widget from
 * current state.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.schematic.SchematicData;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

final class SchematicControlScreen extends Screen {
    /**
     * Rows are 2 px taller than a button, which leaves a gap between stacked buttons.
     */
    private static final int ROW_HEIGHT = 22;
    private static final int BUTTON_HEIGHT = 20;

    private EditBox anchorXBox;
    private EditBox anchorYBox;
    private EditBox anchorZBox;
    private StringWidget layerValueLabel;
    /**
     * Right edge that the layer value text is aligned against, saved so refreshLayerLabel can
     * realign the text after it changes.
     */
    private int layerValueRightX;
    private Button hideButton;
    /**
     * The delay and printer-status rectangles are drawn, not widgets; init fills these fields and
     * extractRenderState reads them on every frame.
     */
    private int delayValueX;
    private int delayValueY;
    private int delayValueW;
    private int printerStatusX;
    private int printerStatusY;
    private int printerStatusW;
    private int printerStatusH;

    SchematicControlScreen() {
        super(Component.literal("Archetect - Schematic Controls"));
    }

    @Override
    protected void init() {
        super.init();

        // Every position below is derived from the current screen size, so the layout is
        // recomputed whenever init runs.
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        int loadW = 150;
        int unloadW = 90;
        int settingsW = 90;
        int topRowGap = 6;
        // With these widths, 150 + 6 + 90 + 6 + 90 = 342, so the row starts 171 px left of centre.
        int topRowWidth = loadW + topRowGap + unloadW + topRowGap + settingsW;
        int topRowX = centerX - topRowWidth / 2;
        this.addRenderableWidget(Button.builder(Component.literal("Load Schematic"),
                        b -> this.minecraft.gui.setScreen(new LoadSchematicScreen(this)))
                .bounds(topRowX, 40, loadW, BUTTON_HEIGHT).build());
        // Opening a new screen instead of staying makes init run again, so the Materials button
        // re-checks whether a schematic is loaded.
        this.addRenderableWidget(Button.builder(Component.literal("Unload"), b -> {
                    SchematicGhostRenderer.unload();
                    this.minecraft.gui.setScreen(new SchematicControlScreen());
                })
                .bounds(topRowX + loadW + topRowGap, 40, unloadW, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("Settings"),
                        b -> this.minecraft.gui.setScreen(new SettingsScreen(this)))
                .bounds(topRowX + loadW + topRowGap + unloadW + topRowGap, 40, settingsW, BUTTON_HEIGHT).build());

        int minusW = 20;
        int valueW = 50;
        int plusW = 20;
        int gap = 3;
        int labelW = 12;
        // 12 + 3 + 20 + 3 + 50 + 3 + 20 = 111, so rowStartX is centerX - 55.
        int rowWidth = labelW + gap + minusW + gap + valueW + gap + plusW;
        int rowStartX = centerX - rowWidth / 2;
        // Starts 33 px above centre, so the three 22 px coordinate rows span 66 px centred
        // vertically.
        int blockTop = centerY - (ROW_HEIGHT + ROW_HEIGHT / 2);

        // The anchor is read once here; the text boxes keep these values until refreshAnchorBoxes
        // writes new ones.
        BlockPos pos = SchematicPlacement.anchor();
        this.anchorXBox = GuiRowHelpers.addCoordRow(this::addRenderableWidget, this.font, rowStartX, blockTop,
                labelW, minusW, valueW, plusW, gap, "X", pos.getX(), this::updateAnchorX);
        this.anchorYBox = GuiRowHelpers.addCoordRow(this::addRenderableWidget, this.font, rowStartX, blockTop + ROW_HEIGHT,
                labelW, minusW, valueW, plusW, gap, "Y", pos.getY(), this::updateAnchorY);
        this.anchorZBox = GuiRowHelpers.addCoordRow(this::addRenderableWidget, this.font, rowStartX, blockTop + ROW_HEIGHT * 2,
                labelW, minusW, valueW, plusW, gap, "Z", pos.getZ(), this::updateAnchorZ);

        int sideColW = 90;
        // The side column sits 10 px beyond one gap left of the coordinate rows: rowStartX - 3 -
        // 90 - 10.
        int leftColX = rowStartX - gap - sideColW - 10;
        // Captured at init time, so the enabled state and the lambda's guard reflect the schematic
        // that was loaded when the screen opened.
        SchematicData loadedSchematic = SchematicGhostRenderer.loadedSchematic();
        Button materialsButton = Button.builder(Component.literal("Materials"), b -> {
                    if (loadedSchematic != null) {
                        this.minecraft.gui.setScreen(new MaterialsListScreen(loadedSchematic, this));
                    }
                })
                .bounds(leftColX, blockTop, sideColW, BUTTON_HEIGHT).build();
        materialsButton.active = loadedSchematic != null;
        this.addRenderableWidget(materialsButton);

        // After the confirm dialog the player returns to a newly built screen rather than this
        // instance.
        this.addRenderableWidget(Button.builder(Component.literal("Printer"),
                        b -> togglePrinterWithConfirmation(this.minecraft, new SchematicControlScreen()))
                .bounds(leftColX, blockTop + ROW_HEIGHT, sideColW, BUTTON_HEIGHT).build());

        this.printerStatusX = leftColX;
        this.printerStatusY = blockTop + ROW_HEIGHT * 2;
        this.printerStatusW = sideColW;
        this.printerStatusH = BUTTON_HEIGHT;

        // Fourth row: a 16 px minus button, the value box, then a 16 px plus button; the box is 90
        // - 32 - 6 = 52 px wide.
        int delayStepW = 16;
        this.delayValueX = leftColX + delayStepW + gap;
        this.delayValueY = blockTop + ROW_HEIGHT * 3;
        this.delayValueW = sideColW - delayStepW * 2 - gap * 2;
        // No label refresh is needed here because the delay box is redrawn from PrinterSettings on
        // every frame.
        this.addRenderableWidget(Button.builder(Component.literal("-"),
                        b -> PrinterSettings.setPlaceDelayTicks(PrinterSettings.placeDelayTicks() - 1))
                .bounds(leftColX, this.delayValueY, delayStepW, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"),
                        b -> PrinterSettings.setPlaceDelayTicks(PrinterSettings.placeDelayTicks() + 1))
                .bounds(this.delayValueX + this.delayValueW + gap, this.delayValueY, delayStepW, BUTTON_HEIGHT).build());

        int rightColX = rowStartX + rowWidth + 10;
        // The returned button is stored so its own click handler can relabel it after the
        // visibility flips.
        this.hideButton = this.addRenderableWidget(Button.builder(this.hideLabel(), b -> {
                    SchematicPlacement.toggleVisible();
                    this.hideButton.setMessage(this.hideLabel());
                })
                .bounds(rightColX, blockTop, sideColW, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("Move Here"), b -> {
                    LocalPlayer player = this.minecraft.player;
                    if (player != null) {
                        // The text boxes are refreshed afterwards because setting the anchor does
                        // not update them.
                        SchematicPlacement.setAnchor(SchematicPlacement.groundedAnchor(player));
                        this.refreshAnchorBoxes();
                    }
                })
                .bounds(rightColX, blockTop + ROW_HEIGHT, sideColW, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("Flip"),
                        b -> SchematicPlacement.toggleFlip())
                .bounds(rightColX, blockTop + ROW_HEIGHT * 2, sideColW, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("Rotate"),
                        b -> SchematicPlacement.rotateClockwise())
                .bounds(rightColX, blockTop + ROW_HEIGHT * 3, sideColW, BUTTON_HEIGHT).build());

        // 20 + 3 + 40 + 3 + 20 = 86 px, centred horizontally.
        int layersRowWidth = minusW + gap + 40 + gap + plusW;
        int layersRowX = centerX - layersRowWidth / 2;
        // Tied to the bottom edge so the layer row stays 50 px above it at any screen height.
        int layersRowY = this.height - 50;
        this.addRenderableWidget(new StringWidget(layersRowX, layersRowY - 12, layersRowWidth, 10,
                Component.literal("Layers"), this.font));
        this.addRenderableWidget(Button.builder(Component.literal("-"), b -> {
                    SchematicPlacement.previousLayer();
                    this.refreshLayerLabel();
                })
                .bounds(layersRowX, layersRowY, minusW, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("ALL"), b -> {
                    SchematicPlacement.showAllLayers();
                    this.refreshLayerLabel();
                })
                .bounds(layersRowX + minusW + gap, layersRowY, 40, BUTTON_HEIGHT).build());
        this.addRenderableWidget(Button.builder(Component.literal("+"), b -> {
                    // The loaded schematic's height is passed so nextLayer stops at the top layer
                    // (height - 1).
                    SchematicPlacement.nextLayer(SchematicGhostRenderer.loadedHeight());
                    this.refreshLayerLabel();
                })
                .bounds(layersRowX + minusW + gap + 40 + gap, layersRowY, plusW, BUTTON_HEIGHT).build());
        this.layerValueRightX = layersRowX + layersRowWidth;
        // Starts empty; refreshLayerLabel below supplies the text and right-aligns it to
        // layerValueRightX.
        this.layerValueLabel = this.addRenderableWidget(new StringWidget(layersRowX, layersRowY - 12,
                layersRowWidth, 10, Component.literal(""), this.font));
        this.refreshLayerLabel();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        boolean enabled = PrinterSettings.enabled();
        // One opaque fill colour marks the printer as enabled and another marks it as disabled.
        int backgroundColor = enabled ? 0xFF2E7D32 : 0xFFB71C1C;
        graphics.fill(this.printerStatusX, this.printerStatusY, this.printerStatusX + this.printerStatusW,
                this.printerStatusY + this.printerStatusH, backgroundColor);
        Component label = printerToggleLabel();
        int textWidth = this.font.width(label);
        int textX = this.printerStatusX + (this.printerStatusW - textWidth) / 2;
        // Treats the text as 8 px tall, giving a 6 px top offset inside the 20 px box.
        int textY = this.printerStatusY + (this.printerStatusH - 8) / 2;
        graphics.text(this.font, label, textX, textY, 0xFFFFFFFF);

        // Drawn after super so the value box appears above the widgets, between the minus and plus
        // buttons.
        GuiRowHelpers.drawValueBox(graphics, this.font, delayLabel(), this.delayValueX, this.delayValueY, this.delayValueW, BUTTON_HEIGHT);
    }

    /**
     * Each coordinate update reads the current anchor and replaces only one axis, keeping the
     * other two.
     */
    private void updateAnchorX(int value) {
        BlockPos a = SchematicPlacement.anchor();
        SchematicPlacement.setAnchor(new BlockPos(value, a.getY(), a.getZ()));
    }

    private void updateAnchorY(int value) {
        BlockPos a = SchematicPlacement.anchor();
        SchematicPlacement.setAnchor(new BlockPos(a.getX(), value, a.getZ()));
    }

    private void updateAnchorZ(int value) {
        BlockPos a = SchematicPlacement.anchor();
        SchematicPlacement.setAnchor(new BlockPos(a.getX(), a.getY(), value));
    }

    private void refreshAnchorBoxes() {
        BlockPos pos = SchematicPlacement.anchor();
        this.anchorXBox.setValue(String.valueOf(pos.getX()));
        this.anchorYBox.setValue(String.valueOf(pos.getY()));
        this.anchorZBox.setValue(String.valueOf(pos.getZ()));
    }

    private void refreshLayerLabel() {
        int layer = SchematicPlacement.currentLayer();
        // The ALL_LAYERS sentinel displays as "ALL"; any other value displays as "Layer n".
        Component text = Component.literal(layer == SchematicPlacement.ALL_LAYERS ? "ALL" : "Layer " + layer);
        GuiRowHelpers.setRightAlignedMessage(this.layerValueLabel, text, this.layerValueRightX);
    }

    private Component hideLabel() {
        return Component.literal(SchematicPlacement.visible() ? "Hide" : "Show");
    }

    private static Component printerToggleLabel() {
        return Component.literal(PrinterSettings.enabled() ? "Enabled" : "Disabled");
    }

    private static String delayLabel() {
        int ticks = PrinterSettings.placeDelayTicks();
        // Converts the delay to placements per second at 20 ticks per second; for example, 4 ticks
        // gives 5.0 and displays "5", and 3 ticks gives 6.666… and displays "6.7".
        double perSecond = 20.0 / ticks;
        String rate = perSecond == Math.floor(perSecond)
                ? String.valueOf((int) perSecond)
                : String.format(Locale.ROOT, "%.1f", perSecond);
        return ticks + "t (" + rate + "/s)";
    }

    /**
     * Shared entry point that takes the screen to return to. Disabling happens at once with no
     * dialog, while enabling only happens after the player confirms.
     */
    static void togglePrinterWithConfirmation(Minecraft mc, Screen returnScreen) {
        if (PrinterSettings.enabled()) {
            PrinterSettings.setEnabled(false);
            return;
        }
        mc.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                PrinterSettings.setEnabled(true);
            }
            // Runs for both answers, so cancelling also returns to the given screen with the
            // printer left disabled.
            mc.gui.setScreen(returnScreen);
        }, Component.literal("Enable Printer?"), Component.literal(
                "Printer will automatically place blocks in the world. Only use this if you have permission from the server owner/admins. Continue?"),
                Component.literal("Confirm"), Component.literal("Cancel")));
    }
}
