/*
 * Lists each server that has cached chunks, one row per server with its usage and budget, and lets
 * the player act on one selected row. Clicking a row stores it in selected, which enables the
 * budget, reset, clear and map buttons. Budget changes and resets write through ChunkCacheAdmin,
 * then replace this screen with a freshly built one and reselect the same server by key so the row
 * shows the new figures. Clearing goes through a confirm dialog first, and closing returns to the
 * parent screen.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.client.cache.ChunkCacheAdmin;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Per-server disk cache budget management. One row per cached server; selecting a row enables
 * the action buttons below.
 */
final class CacheServersScreen extends Screen {
    /**
     * Amount each minus or plus press moves the selected server's budget; it also appears in the
     * button labels.
     */
    private static final int BUDGET_STEP_MB = 100;

    private final Screen parent;
    /**
     * Empty until init loads the current list from ChunkCacheAdmin.
     */
    private List<ChunkCacheAdmin.ServerUsage> servers = List.of();
    /**
     * Null means no row is selected, which keeps the action buttons disabled.
     */
    private ChunkCacheAdmin.ServerUsage selected;

    private Button decreaseButton;
    private Button increaseButton;
    private Button resetButton;
    private Button clearButton;
    private Button viewMapButton;
    private StringWidget statusLabel;

    CacheServersScreen(Screen parent) {
        super(Component.literal("Archetect - Chunk Cache"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        this.servers = ChunkCacheAdmin.listServers();

        int listTop = 32;
        // Reserve room below the list for the buttons and the status text.
        int listBottom = this.height - 108;
        // The list spans from y 32 down to height minus 108, with 20 pixel rows.
        ServerList list = new ServerList(this.minecraft, this.width, listBottom - listTop, listTop, 20);
        for (ChunkCacheAdmin.ServerUsage usage : servers) {
            list.addRow(new ServerEntry(usage));
        }
        this.addRenderableWidget(list);

        int centerX = this.width / 2;
        int viewMapY = this.height - 100;
        // Rows below the list, from the bottom up: Done at height-28, status text at height-52,
        // the four actions at height-76 and View Map at height-100.
        int actionsY = this.height - 76;

        // Opens the map view for the selected server.
        viewMapButton = this.addRenderableWidget(Button.builder(Component.literal("View Map..."), b -> viewMap())
                .bounds(centerX - 180, viewMapY, 360, 20).build());

        // The four action buttons run from centerX-180 to centerX+180 with 5 pixel gaps, matching
        // View Map's 360 pixel width.
        decreaseButton = this.addRenderableWidget(Button.builder(
                        Component.literal("-" + BUDGET_STEP_MB + " MB"), b -> adjustBudget(-BUDGET_STEP_MB))
                .bounds(centerX - 180, actionsY, 85, 20).build());

        increaseButton = this.addRenderableWidget(Button.builder(
                        Component.literal("+" + BUDGET_STEP_MB + " MB"), b -> adjustBudget(BUDGET_STEP_MB))
                .bounds(centerX - 90, actionsY, 85, 20).build());

        resetButton = this.addRenderableWidget(Button.builder(Component.literal("Reset to Default"), b -> resetBudget())
                .bounds(centerX, actionsY, 90, 20).build());

        clearButton = this.addRenderableWidget(Button.builder(Component.literal("Clear Cache..."), b -> confirmClear())
                .bounds(centerX + 95, actionsY, 85, 20).build());

        statusLabel = this.addRenderableWidget(new StringWidget(centerX - 200, this.height - 52, 400, 12,
                Component.literal(""), this.font));
        GuiRowHelpers.setCenteredMessage(statusLabel,
                GuiRowHelpers.fitToWidth(this.font,
                        servers.isEmpty() ? "No servers have any cached chunks yet." : "Each server has its own budget. Over it, oldest chunks go first.",
                        this.width - 20),
                centerX);

        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(centerX - 50, this.height - 28, 100, 20).build());

        // Called last because it needs every button created; with nothing selected yet, all
        // actions start disabled.
        updateActionButtons();
    }

    private void select(ChunkCacheAdmin.ServerUsage usage) {
        this.selected = usage;
        updateActionButtons();
    }

    private void updateActionButtons() {
        boolean hasSelection = selected != null;
        decreaseButton.active = hasSelection;
        increaseButton.active = hasSelection;
        clearButton.active = hasSelection;
        viewMapButton.active = hasSelection;
        // Reset only has something to undo when the server has its own override.
        resetButton.active = hasSelection && selected.hasOverride();
    }

    private void viewMap() {
        if (selected == null) return;
        minecraft.gui.setScreen(new ChunkCacheMapScreen(this, selected.serverKey()));
    }

    private void adjustBudget(int deltaMb) {
        if (selected == null) return;
        // The new budget is the current one plus the step, e.g. 500 MB with the minus button
        // becomes 400 MB.
        ChunkCacheAdmin.setBudgetMb(selected.serverKey(), selected.budgetMb() + deltaMb);
        rebuildKeepingSelection();
    }

    private void resetBudget() {
        if (selected == null) return;
        ChunkCacheAdmin.clearOverride(selected.serverKey());
        rebuildKeepingSelection();
    }

    private void confirmClear() {
        if (selected == null) return;
        String serverKey = selected.serverKey();
        Minecraft mc = minecraft;
        // The key and client are captured before the dialog opens, so the callback doesn't read
        // this screen's selection later.
        mc.gui.setScreen(new ConfirmScreen(confirmed -> {
            if (confirmed) {
                ChunkCacheAdmin.clearServerCache(serverKey);
            }
            // Whether the player confirms or cancels, a new screen is opened so usage figures are
            // reloaded; the selection isn't carried over.
            mc.gui.setScreen(new CacheServersScreen(parent));
        }, Component.literal("Clear " + serverKey + "'s cache?"),
            Component.literal("This deletes every chunk this mod has cached for that server. "
                + "Nothing placed in the world is affected - only the offline copy used to cover "
                + "large builds across sessions. Continue?"),
            Component.literal("Clear"), Component.literal("Cancel")));
    }

    private void rebuildKeepingSelection() {
        String reselectKey = selected == null ? null : selected.serverKey();
        CacheServersScreen fresh = new CacheServersScreen(parent);
        // Reselection relies on setScreen having run init on fresh, which fills fresh.servers and
        // builds its buttons; a key that no longer appears leaves nothing selected.
        minecraft.gui.setScreen(fresh);
        if (reselectKey != null) {
            for (ChunkCacheAdmin.ServerUsage usage : fresh.servers) {
                if (usage.serverKey().equals(reselectKey)) {
                    fresh.select(usage);
                    break;
                }
            }
        }
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title at y 10 and the server count at y 20 sit above the list, which starts at y 32.
        graphics.centeredText(this.font, this.title, this.width / 2, 10, 0xFFFFFFFF);
        graphics.centeredText(this.font, servers.size() + " server(s) cached", this.width / 2, 20, 0xFFA0A0A0);
    }

    private final class ServerList extends ObjectSelectionList<ServerEntry> {
        ServerList(Minecraft mc, int width, int height, int y, int itemHeight) {
            super(mc, width, height, y, itemHeight);
        }

        void addRow(ServerEntry entry) {
            this.addEntry(entry);
        }
    }

    private final class ServerEntry extends ObjectSelectionList.Entry<ServerEntry> {
        private final ChunkCacheAdmin.ServerUsage usage;

        ServerEntry(ChunkCacheAdmin.ServerUsage usage) {
            this.usage = usage;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            net.minecraft.client.gui.Font font = CacheServersScreen.this.font;

            // Measure the stats suffix first, then give the key whatever width is left.
            String stats = statsOf(usage);
            int statsWidth = font.width(stats);
            // Eight pixels are held back besides the stats width: content width 300 and stats 120
            // leave 172 for the key, and wider stats clamp the allowance to zero.
            int keyAllowance = Math.max(0, getContentWidth() - 8 - statsWidth);
            String key = GuiRowHelpers.fitToWidth(font, usage.serverKey(), keyAllowance).getString();

            graphics.text(font, Component.literal(key + stats),
                getContentX() + 4, getContentY() + 6, 0xFFFFFFFF);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
            CacheServersScreen.this.select(usage);
            // Returning true marks the click as handled.
            return true;
        }

        @Override
        public Component getNarration() {
            // Narration uses the untruncated key plus the stats text.
            return Component.literal(describe(usage));
        }
    }

    private static String describe(ChunkCacheAdmin.ServerUsage usage) {
        return usage.serverKey() + statsOf(usage);
    }

    private static String statsOf(ChunkCacheAdmin.ServerUsage usage) {
        // Bytes are divided by one million, so the figures are decimal megabytes.
        double usedMb = usage.usageBytes() / 1_000_000.0;
        // Under 10 MB one decimal is shown, otherwise a whole number: 2_345_678 bytes gives 2.3
        // and 123_456_789 gives 123. Locale.ROOT keeps the decimal point a dot.
        String usedStr = usedMb < 10 ? String.format(Locale.ROOT, "%.1f", usedMb) : String.valueOf(Math.round(usedMb));
        String suffix = usage.hasOverride() ? "" : " (default)";
        // Yields text such as " - 2.3 / 500 MB (default)" for a server without its own budget.
        return " - " + usedStr + " / " + usage.budgetMb() + " MB" + suffix;
    }
}
