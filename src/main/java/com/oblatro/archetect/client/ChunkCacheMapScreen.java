package com.oblatro.archetect.client;

import com.oblatro.archetect.Archetect;
import com.oblatro.archetect.client.cache.ChunkCacheMap;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Screen showing a map of the chunk-cache data for one server: one colored square per cached
 * chunk.
 *
 * <p>The map is built asynchronously (see {@link ChunkCacheMap#buildAsync}). A button cycles
 * through the cached dimensions; the map is zoomable and draggable, and the square under the
 * cursor (or the one last clicked) shows its chunk coordinates and when it was cached.
 */
final class ChunkCacheMapScreen extends Screen {

    /**
     * Largest a cell may be (in GUI pixels) while the map is first fitted to the view. The user can
     * still zoom in past this.
     */
    private static final double AUTO_FIT_CELL_SIZE_CAP = 128.0;

    /** Smallest and largest a cell may be while scroll-wheel zooming, in GUI pixels. */
    private static final double MIN_CELL_SIZE = 1.0;
    private static final double MAX_CELL_SIZE = 256.0;

    /** How much one scroll notch multiplies the cell size. */
    private static final double ZOOM_STEP = 1.2;

    /** Upper bound on cached tile textures; reaching it releases them all. */
    private static final int MAX_TILE_TEXTURES = 2048;

    /** Vanilla dimensions, listed in this order ahead of any others. */
    private static final List<ResourceKey<Level>> DIMENSION_PRIORITY = List.of(
            Level.OVERWORLD, Level.NETHER, Level.END
    );

    private final Screen parent;
    private final String serverKey;

    private CompletableFuture<List<ChunkCacheMap.ChunkTile>> future;
    private boolean loaded;

    /** All cached tiles, grouped by their dimension. */
    private Map<ResourceKey<Level>, List<ChunkCacheMap.ChunkTile>> tilesByDimension = Map.of();
    /** The dimensions that have tiles, in display order. */
    private List<ResourceKey<Level>> dimensions = List.of();
    private int dimensionIndex;

    /** The tiles of the dimension currently shown, and the same tiles indexed by packed chunk key. */
    private List<ChunkCacheMap.ChunkTile> currentTiles = List.of();
    private Map<Long, ChunkCacheMap.ChunkTile> currentTileByChunkKey = Map.of();

    /** Bounding box, in chunks, of the tiles currently shown. */
    private int minChunkX;
    private int maxChunkX;
    private int minChunkZ;
    private int maxChunkZ;

    /** Drawable area for the chunk grid - the full screen. */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;

    /** Current zoom: the on-screen size of one chunk cell, plus where the grid's corner sits. */
    private double cellSize;
    private double gridX0;
    private double gridY0;

    /** Tile the user last clicked, so its coordinates stay on screen. */
    private ChunkCacheMap.ChunkTile selected;

    /** One texture per drawn tile, keyed by chunk, so each is built only once. */
    private final Map<Long, Identifier> tileTextures = new HashMap<>();

    private Button dimensionButton;
    private StringWidget statusLabel;

    ChunkCacheMapScreen(Screen parent, String serverKey) {
        super(Component.literal("Archetect - Chunk Map"));
        this.parent = parent;
        this.serverKey = serverKey;
    }

    @Override
    protected void init() {
        super.init();

        // Draw the map over the whole screen.
        viewX = 0;
        viewY = 0;
        viewW = width;
        viewH = height;

        dimensionButton = addRenderableWidget(Button.builder(Component.literal("..."), b -> cycleDimension())
                .bounds(width - 140, 10, 120, 20).build());
        dimensionButton.active = false;

        statusLabel = addRenderableWidget(new StringWidget(20, height - 48, width - 40, 12, Component.literal(""), this.font));
        addRenderableWidget(Button.builder(Component.literal("Reset View"), b -> recomputeLayout())
                .bounds(width / 2 - 160, height - 28, 110, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(width / 2 - 50, height - 28, 100, 20).build());

        Minecraft mc = this.minecraft;
        // Without a level, no build starts. The future stays null, cellSize stays 0 and only the
        // status text shows.
        if (mc.level == null) {
            statusLabel.setMessage(Component.literal("Not available outside a loaded world."));
            return;
        }
        HolderLookup.RegistryLookup<Block> blockLookup =
                mc.level.registryAccess().lookupOrThrow(Registries.BLOCK);
        statusLabel.setMessage(Component.literal("Building map..."));
        // A resize runs init again with fresh widgets, so the new build's result is handled too,
        // from the first dimension on, as cycleDimension starts one.
        loaded = false;
        selected = null;
        releaseTileTextures();
        this.future = ChunkCacheMap.buildAsync(serverKey, blockLookup);
    }

    @Override
    public void tick() {
        super.tick();
        // The loaded flag ensures each build's result is handled once. join does not block here
        // because the future is already done.
        if (!loaded && future != null && future.isDone()) {
            loaded = true;
            onTilesLoaded(future.join());
        }
    }

    private void onTilesLoaded(List<ChunkCacheMap.ChunkTile> tiles) {
        Map<ResourceKey<Level>, List<ChunkCacheMap.ChunkTile>> byDimension = new LinkedHashMap<>();
        for (ChunkCacheMap.ChunkTile tile : tiles) {
            byDimension.computeIfAbsent(tile.dimension(), d -> new ArrayList<>()).add(tile);
        }
        tilesByDimension = byDimension;

        List<ResourceKey<Level>> sorted = new ArrayList<>(byDimension.keySet());
        // Vanilla dimensions sort by their position in DIMENSION_PRIORITY. All others share the
        // index after them and are then ordered by identifier text.
        sorted.sort(Comparator
                .comparingInt((ResourceKey<Level> d) -> {
                    int index = DIMENSION_PRIORITY.indexOf(d);
                    return index < 0 ? DIMENSION_PRIORITY.size() : index;
                })
                .thenComparing(d -> d.identifier().toString()));
        dimensions = sorted;
        dimensionIndex = 0;
        // Cycling is only offered when there is more than one dimension.
        dimensionButton.active = dimensions.size() > 1;
        // This is also called when there are no dimensions, so stale tile state gets cleared.
        selectDimension();

        if (dimensions.isEmpty()) {
            statusLabel.setMessage(Component.literal(this.serverKey + " has no cached chunks."));
        }
    }

    private void cycleDimension() {
        if (dimensions.isEmpty()) {
            return;
        }
        dimensionIndex = (dimensionIndex + 1) % dimensions.size();
        // The selection belongs to the previous dimension.
        selected = null;
        // Textures are keyed by chunk coordinates only. Without releasing them, the same
        // coordinates in the next dimension would reuse the old image.
        releaseTileTextures();
        selectDimension();
    }

    /** Loads the currently selected dimension's tiles, re-fits them to the view, and shows counts. */
    private void selectDimension() {
        if (dimensions.isEmpty()) {
            currentTiles = List.of();
            currentTileByChunkKey = Map.of();
            return;
        }
        ResourceKey<Level> dimension = dimensions.get(dimensionIndex);
        dimensionButton.setMessage(Component.literal(dimensionLabel(dimension)));

        currentTiles = tilesByDimension.getOrDefault(dimension, List.of());
        Map<Long, ChunkCacheMap.ChunkTile> byChunkKey = new HashMap<>();
        // Every listed dimension came from a tile, so these sentinels are always replaced by real
        // bounds.
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChunkCacheMap.ChunkTile tile : currentTiles) {
            byChunkKey.put(packChunk(tile.chunkX(), tile.chunkZ()), tile);
            minX = Math.min(minX, tile.chunkX());
            maxX = Math.max(maxX, tile.chunkX());
            minZ = Math.min(minZ, tile.chunkZ());
            maxZ = Math.max(maxZ, tile.chunkZ());
        }
        currentTileByChunkKey = byChunkKey;
        minChunkX = minX;
        maxChunkX = maxX;
        minChunkZ = minZ;
        maxChunkZ = maxZ;

        recomputeLayout();
        statusLabel.setMessage(Component.literal(currentTiles.size() + " chunk(s) cached in " + dimensionLabel(dimension)
                + " - scroll to zoom, drag to pan, hover or click a square for its coordinates."));
    }

    /**
     * Fits the whole current dimension to the view, capping each cell for small worlds, and
     * centers it. Also serves as the "Reset View" action.
     */
    private void recomputeLayout() {
        if (currentTiles.isEmpty()) {
            // A cellSize of 0 tells input handling and rendering that nothing is shown.
            cellSize = 0;
            return;
        }
        int spanX = maxChunkX - minChunkX + 1;
        int spanZ = maxChunkZ - minChunkZ + 1;
        // The tighter axis decides the size. For example, a 480x270 view over 60x10 chunks gives
        // min(8, 27) = 8px cells.
        double fitted = Math.min((double) viewW / spanX, (double) viewH / spanZ);
        // The floor of MIN_CELL_SIZE means very wide worlds can overflow the view instead of
        // shrinking below one pixel.
        cellSize = Math.max(MIN_CELL_SIZE, Math.min(AUTO_FIT_CELL_SIZE_CAP, fitted));
        centerGrid(spanX, spanZ);
    }

    /** Positions the grid so it sits centered within the view for the current cell size. */
    private void centerGrid(int spanX, int spanZ) {
        double gridW = spanX * cellSize;
        double gridH = spanZ * cellSize;
        // If the grid is wider than the view, the corner pins to the view edge rather than going
        // negative.
        gridX0 = viewX + Math.max(0, (viewW - gridW) / 2);
        gridY0 = viewY + Math.max(0, (viewH - gridH) / 2);
    }

    /** The tile under the given screen point, or null if there isn't one there (or nothing showing). */
    private ChunkCacheMap.ChunkTile tileAt(double mouseX, double mouseY) {
        if (currentTiles.isEmpty() || cellSize <= 0) {
            return null;
        }
        if (mouseX < gridX0 || mouseY < gridY0) {
            return null;
        }
        // The guard above keeps both offsets non-negative, so the int cast truncates the same way
        // floor would. For example, cellSize 8 and a point 20px right of gridX0 gives column
        // minChunkX + 2.
        int chunkX = minChunkX + (int) ((mouseX - gridX0) / cellSize);
        int chunkZ = minChunkZ + (int) ((mouseY - gridY0) / cellSize);
        if (chunkX > maxChunkX || chunkZ > maxChunkZ) {
            return null;
        }
        // Cells inside the bounding box can still have no cached chunk, and for those the map
        // lookup returns null.
        return currentTileByChunkKey.get(packChunk(chunkX, chunkZ));
    }

    // --- Input ---

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (cellSize <= 0 || scrollY == 0 || !isInView(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // A negative scrollY zooms out, since 1.2^-1 shrinks the cell. Fractional notches from
        // smooth-scrolling devices scale proportionally.
        double newCellSize = clamp(cellSize * Math.pow(ZOOM_STEP, scrollY), MIN_CELL_SIZE, MAX_CELL_SIZE);
        if (newCellSize == cellSize) {
            // The scroll is consumed even at a zoom limit, so it never reaches the parent handler.
            return true;
        }
        // Keep the chunk fraction that lies under the cursor pinned there as the zoom changes.
        double chunkFracX = (mouseX - gridX0) / cellSize;
        double chunkFracZ = (mouseY - gridY0) / cellSize;
        cellSize = newCellSize;
        gridX0 = mouseX - chunkFracX * cellSize;
        gridY0 = mouseY - chunkFracZ * cellSize;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        // Only the left (0) and middle (2) buttons pan.
        if (cellSize > 0 && (event.button() == 0 || event.button() == 2) && isInView(event.x(), event.y())) {
            gridX0 += dragX;
            gridY0 += dragY;
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    private boolean isInView(double mouseX, double mouseY) {
        return mouseX >= viewX && mouseX < viewX + viewW && mouseY >= viewY && mouseY < viewY + viewH;
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static long packChunk(int chunkX, int chunkZ) {
        // Chunk X fills the high 32 bits and chunk Z the low 32. Z is masked so a negative value
        // does not sign-extend over X. For example, (1, -1) packs to 0x00000001_FFFFFFFF, while an
        // unmasked -1 would set every bit.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static String dimensionLabel(ResourceKey<Level> dimension) {
        // Only the path is matched, so any namespace with one of these paths gets the short label.
        return switch (dimension.identifier().getPath()) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            default -> dimension.identifier().toString();
        };
    }

    /** Friendly "how long ago" label for a cache timestamp, e.g. "5m ago" or "3h ago". */
    private static String formatAge(long timestampMillis) {
        // A timestamp later than the local clock is clamped to "0s ago".
        long ageMillis = Math.max(0, System.currentTimeMillis() - timestampMillis);
        long seconds = ageMillis / 1000;
        if (seconds < 60) return seconds + "s ago";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        // Each unit truncates. For example, 5,400,000 ms is 5400 s, then 90 m, then "1h ago".
        long hours = minutes / 60;
        if (hours < 24) return hours + "h ago";
        long days = hours / 24;
        return days + "d ago";
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so pressing a button never selects the tile beneath it.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        ChunkCacheMap.ChunkTile clicked = tileAt(event.x(), event.y());
        if (clicked != null) {
            selected = clicked;
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(parent);
    }

    @Override
    public void removed() {
        super.removed();
        // Tile textures are registered with the shared texture manager, so they are released when
        // the screen goes away.
        releaseTileTextures();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Paint the chunk grid first, then let super() draw the widgets on top of it.
        ChunkCacheMap.ChunkTile hovered = null;
        if (cellSize > 0) {
            hovered = tileAt(mouseX, mouseY);
            for (ChunkCacheMap.ChunkTile tile : currentTiles) {
                double cellX = gridX0 + (tile.chunkX() - minChunkX) * cellSize;
                double cellY = gridY0 + (tile.chunkZ() - minChunkZ) * cellSize;
                // Skip tiles that are entirely outside the view (zoomed/panned off-screen).
                if (cellX + cellSize < viewX || cellX > viewX + viewW
                        || cellY + cellSize < viewY || cellY > viewY + viewH) {
                    continue;
                }
                paintTile(graphics, tile, cellX, cellY);
            }

            // Highlight the hovered square, plus any clicked (selected) one so its coordinates
            // stay visible after the cursor moves away.
            if (hovered != null) {
                outlineCell(graphics, hovered, 0xFFFFFFFF);
            }
            // The yellow outline is skipped when the selected tile is the hovered one, which
            // already has a white outline.
            if (selected != null && selected != hovered) {
                outlineCell(graphics, selected, 0xFFFFFF55);
            }
        }

        // Show the coordinates of whatever the cursor is over, falling back to the last click.
        ChunkCacheMap.ChunkTile described = hovered != null ? hovered : selected;
        if (described != null) {
            // A chunk spans 16 blocks. For example, chunk -2 covers blocks -32 to -17.
            String message = "Chunk " + described.chunkX() + "," + described.chunkZ()
                    + "  (blocks " + (described.chunkX() * 16) + "," + (described.chunkZ() * 16)
                    + " to " + (described.chunkX() * 16 + 15) + "," + (described.chunkZ() * 16 + 15) + ")"
                    + "  -  cached " + formatAge(described.timestampMillis());
            statusLabel.setMessage(Component.literal(message));
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // The title is drawn after super, so it sits over the widgets and the grid.
        graphics.centeredText(this.font, this.title, width / 2, 10, 0xFFFFFFFF);
        graphics.centeredText(this.font, serverKey, width / 2, 20, 0xFFA0A0A0);

        if (cellSize > 0) {
            renderControlsBox(graphics);
        }
    }

    private static final String[] CONTROLS_LINES = {
            "Scroll: Zoom",
            "Left / Middle drag: Pan",
            "Click: Select chunk"
    };

    private void renderControlsBox(GuiGraphicsExtractor graphics) {
        int padding = 5;
        int lineHeight = this.font.lineHeight + 2;
        int textWidth = 0;
        for (String line : CONTROLS_LINES) {
            textWidth = Math.max(textWidth, this.font.width(line));
        }
        int boxW = textWidth + padding * 2;
        // The last line needs no trailing 2px gap. For example, with a 9px font the lines are 11px
        // high, and 3 lines give 33 + 10 - 2 = 41.
        int boxH = CONTROLS_LINES.length * lineHeight + padding * 2 - 2;

        // Float in the free space above the status-label strip.
        int x2 = width - 6;
        // The box sits 8px above the status label, which starts at height - 48.
        int y2 = height - 56;
        int x1 = x2 - boxW;
        int y1 = y2 - boxH;

        graphics.fill(x1, y1, x2, y2, 0xC0101010);
        graphics.fill(x1, y1, x2, y1 + 1, 0xFF505050);
        graphics.fill(x1, y2 - 1, x2, y2, 0xFF505050);
        graphics.fill(x1, y1, x1 + 1, y2, 0xFF505050);
        graphics.fill(x2 - 1, y1, x2, y2, 0xFF505050);

        int textY = y1 + padding;
        for (String line : CONTROLS_LINES) {
            graphics.text(this.font, Component.literal(line), x1 + padding, textY, 0xFFE0E0E0);
            textY += lineHeight;
        }
    }

    /** Draws one tile at the given grid position - a flat color when zoomed out, its texture zoomed in. */
    private void paintTile(GuiGraphicsExtractor graphics, ChunkCacheMap.ChunkTile tile, double cellX, double cellY) {
        // Both edges are floored from the unrounded position, so neighbouring cells meet at the
        // same pixel column.
        int x0 = (int) Math.floor(cellX);
        int y0 = (int) Math.floor(cellY);
        int x1 = (int) Math.floor(cellX + cellSize);
        int y1 = (int) Math.floor(cellY + cellSize);
        // Below 16px per cell, one flat color is used instead of the 16x16 texture.
        if (cellSize < 16) {
            // Too small to show a 16x16 texture legibly - one flat color per tile is cheaper too.
            graphics.fill(x0, y0, x1, y1, tile.averageArgb());
        } else {
            // The full texture, UV 0 to 1, is stretched across the cell.
            graphics.blit(textureFor(tile), x0, y0, x1, y1, 0f, 1f, 0f, 1f);
        }
    }

    /** The chunk's 16x16 map texture, created once from the tile's pixel colors and cached. */
    private Identifier textureFor(ChunkCacheMap.ChunkTile tile) {
        long key = packChunk(tile.chunkX(), tile.chunkZ());
        Identifier existing = tileTextures.get(key);
        if (existing != null) {
            return existing;
        }
        // Once the limit is reached, everything is dropped and textures are rebuilt on demand as
        // tiles are drawn.
        if (tileTextures.size() >= MAX_TILE_TEXTURES) {
            releaseTileTextures();
        }
        int grid = 16;
        NativeImage image = new NativeImage(grid, grid, false);
        int[] colors = tile.colorsArgb();
        for (int pz = 0; pz < grid; pz++) {
            for (int px = 0; px < grid; px++) {
                // Colors are row-major, 16 per row, so index pz * 16 + px. This requires at least
                // 256 entries.
                image.setPixel(px, pz, colors[pz * grid + px]);
            }
        }
        // The dimension index keeps identifiers distinct between dimensions.
        Identifier id = Archetect.id("chunkmap/" + dimensionIndex + "_" + tile.chunkX() + "_" + tile.chunkZ());
        minecraft.getTextureManager().register(id, new DynamicTexture(id::toString, image));
        tileTextures.put(key, id);
        return id;
    }

    /** Releases every registered tile texture and forgets them. */
    private void releaseTileTextures() {
        for (Identifier id : tileTextures.values()) {
            minecraft.getTextureManager().release(id);
        }
        tileTextures.clear();
    }

    /** Draws a 1-pixel outline just around one grid cell, in the given color. */
    private void outlineCell(GuiGraphicsExtractor graphics, ChunkCacheMap.ChunkTile tile, int color) {
        double cellX = gridX0 + (tile.chunkX() - minChunkX) * cellSize;
        double cellY = gridY0 + (tile.chunkZ() - minChunkZ) * cellSize;
        // The outline lies one pixel outside the cell on every side, so it never covers the tile
        // itself.
        int x1 = (int) Math.floor(cellX) - 1;
        int y1 = (int) Math.floor(cellY) - 1;
        int x2 = (int) Math.floor(cellX + cellSize) + 1;
        int y2 = (int) Math.floor(cellY + cellSize) + 1;
        graphics.fill(x1, y1, x2, y1 + 1, color);
        graphics.fill(x1, y2 - 1, x2, y2, color);
        graphics.fill(x1, y1, x1 + 1, y2, color);
        graphics.fill(x2 - 1, y1, x2, y2, color);
    }
}
