/*
 * Counts how many of each block and entity-borne item a placed schematic needs, split by whether
 * the world already matches, and shows the counts in a two-tab list. On init and then every
 * REFRESH_INTERVAL_TICKS ticks, computeMaterials walks every voxel through the placement transform
 * and compares the world's state (live chunk or chunk cache) with the resolved palette state.
 * computeEntityMaterials does the same for ghost entities by looking up real counterparts. Both
 * tallies become MaterialRow lists held in one Snapshot, and refreshList rebuilds the list widget
 * from whichever half the active tab selects. refreshList relies on init having created the tab
 * buttons and list first.
 */
package com.oblatro.archetect.client;

import com.oblatro.archetect.client.cache.ChunkCacheReader;
import com.oblatro.archetect.client.cache.ServerIdentity;
import com.oblatro.archetect.schematic.SchematicData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.GlowItemFrame;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

/**
 * Lists the schematic's materials, split into still-needed and already-placed, using the same
 * placement anchor/rotation coordinate transform the ghost and the printer use.
 */
final class MaterialsListScreen extends Screen {

    /** Refresh the materials and repopulate the rows every half second so placed blocks show up. */
    private static final int REFRESH_INTERVAL_TICKS = 10;

    private final SchematicData schematic;
    private final Screen parent;
    /**
     * Starts as two empty lists so currentRows and the summary line never read null before the
     * first computed snapshot replaces it.
     */
    private Snapshot snapshot = new Snapshot(List.of(), List.of());
    /**
     * False selects the Unplaced tab, which is the default view.
     */
    private boolean showingPlaced;
    private MaterialsList list;
    private Button unplacedTabButton;
    private Button placedTabButton;
    /**
     * Counts down in tick and is not reset by init, so a resize does not delay the next refresh.
     */
    private int ticksUntilRefresh = REFRESH_INTERVAL_TICKS;

    MaterialsListScreen(SchematicData schematic, Screen parent) {
        super(Component.literal("Archetect - Materials List"));
        this.schematic = schematic;
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        // Compute the unplaced/placed split; the tabs switch the view between them.
        this.snapshot = computeMaterials(this.minecraft, this.schematic);

        int centerX = this.width / 2;
        // Both tabs are 98 pixels wide with a 4-pixel gap at the centre: Unplaced spans
        // centerX-100 to centerX-2, and Placed spans centerX+2 to centerX+100.
        this.unplacedTabButton = this.addRenderableWidget(Button.builder(
                        Component.literal("Unplaced"),
                        button -> this.selectTab(false))
                .bounds(centerX - 100, 32, 98, 18)
                .build());
        this.placedTabButton = this.addRenderableWidget(Button.builder(
                        Component.literal("Placed"),
                        button -> this.selectTab(true))
                .bounds(centerX + 2, 32, 98, 18)
                .build());

        // The list runs from y=56, below the tab row at 32..50, to 32 pixels above the bottom,
        // clearing the Done button at height-26; each row is 20 pixels tall.
        int listTop = 56;
        int listBottom = this.height - 32;
        this.list = new MaterialsList(this.minecraft, this.width, listBottom - listTop, listTop, 20);
        this.addRenderableWidget(this.list);

        this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose())
                .bounds(this.width / 2 - 50, this.height - 26, 100, 20)
                .build());

        // Must come after the list and both tab buttons are assigned, since refreshList
        // dereferences them.
        this.refreshList();
    }

    /**
     * Switches only the view; the snapshot is not recomputed here, so both tabs show the same
     * pass.
     */
    private void selectTab(boolean placed) {
        this.showingPlaced = placed;
        this.refreshList();
    }

    /** Repopulates the list rows from the active tab's cached snapshot. */
    private void refreshList() {
        // The button of the visible tab is disabled so it reads as selected, while the other stays
        // clickable.
        this.unplacedTabButton.active = this.showingPlaced;
        this.placedTabButton.active = !this.showingPlaced;
        // Clearing first keeps rows from piling up across the periodic refreshes.
        this.list.clearRows();
        for (MaterialRow row : this.currentRows()) {
            this.list.addRow(new MaterialListEntry(row));
        }
    }

    private List<MaterialRow> currentRows() {
        return this.showingPlaced ? this.snapshot.placed() : this.snapshot.unplaced();
    }

    @Override
    public void tick() {
        super.tick();
        // Pre-decrement with an interval of 10 means the recompute runs on every tenth tick.
        if (--this.ticksUntilRefresh <= 0) {
            this.ticksUntilRefresh = REFRESH_INTERVAL_TICKS;
            // Each refresh walks the whole template again, so cost grows with width*height*length,
            // and the list is rebuilt even when no counts changed.
            this.snapshot = computeMaterials(this.minecraft, this.schematic);
            this.refreshList();
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing the GUI entirely.
        this.minecraft.gui.setScreen(this.parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFFFFFFF);

        List<MaterialRow> rows = this.currentRows();
        // The total sums every row, entity-item rows included: 5 stone plus 2 item frames gives "2
        // materials, 7 blocks still needed".
        int totalBlocks = rows.stream().mapToInt(MaterialRow::count).sum();
        String suffix = this.showingPlaced ? " blocks placed" : " blocks still needed";
        String summary = rows.size() + " materials, " + totalBlocks + suffix;
        // Trimmed to 10 pixels short of the screen width so a long summary does not spill off
        // narrow windows.
        graphics.centeredText(
                this.font,
                GuiRowHelpers.fitToWidth(this.font, summary, this.width - 20),
                this.width / 2, 18, 0xFFA0A0A0);
    }

    /** Both lists in one frozen pass, so the tabs and counts can never disagree. */
    private record Snapshot(List<MaterialRow> unplaced, List<MaterialRow> placed) {}

    /**
     * Tallies the resolved palette's blocks into unplaced and placed by walking the template in
     * world coordinates. Voxels over loaded chunks use the live world; the rest fall back to the
     * chunk cache via {@link ChunkCacheReader}.
     */
    private static Snapshot computeMaterials(Minecraft mc, SchematicData data) {
        // Without a loaded level there is nothing to compare against, so both tabs come out empty.
        if (mc.level == null) {
            return new Snapshot(List.of(), List.of());
        }

        // Anchor, rotation and mirror are read once so every voxel in this pass uses the same
        // transform.
        BlockPos anchor = SchematicPlacement.anchor();
        Rotation rotation = SchematicPlacement.rotation();
        Mirror mirror = SchematicPlacement.mirror();
        int width = data.getWidth();
        int height = data.getHeight();
        int length = data.getLength();

        // With no server key the cache reader stays null, and voxels in unloaded chunks are then
        // skipped rather than counted in either tab.
        String serverKey = ServerIdentity.current();
        ChunkCacheReader cacheReader = null;
        if (serverKey != null) {
            HolderLookup.RegistryLookup<Block> blockLookup =
                    mc.level.registryAccess().lookupOrThrow(Registries.BLOCK);
            cacheReader = new ChunkCacheReader(serverKey, mc.level.dimension(), blockLookup);
        }

        // LinkedHashMap keeps blocks in the order of their first appearance.
        Map<Block, Integer> unplacedTotals = new LinkedHashMap<>();
        Map<Block, Integer> placedTotals = new LinkedHashMap<>();

        // The y, z, x loop order sets first-appearance order in the maps; rows are later sorted by
        // count, but List.sort is stable, so equal counts keep this order.
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    BlockState desired = SchematicGhostRenderer.resolvedState(data.getPaletteIndex(x, y, z));
                    // A palette entry that resolves to null is not a material, so that voxel is
                    // not counted.
                    if (desired == null) continue;

                    // Mirror and rotation are applied around BlockPos.ZERO, then shifted by the
                    // anchor. For example, local (1,0,0) under CLOCKWISE_90 becomes (0,0,1), which
                    // with anchor (100,64,200) gives world (100,64,201).
                    BlockPos local = StructureTemplate.transform(
                            new BlockPos(x, y, z), mirror, rotation, BlockPos.ZERO);
                    BlockPos world = anchor.offset(local);

                    BlockState existing;
                    // Shifting right by 4 turns block coordinates into chunk coordinates and
                    // floors negatives correctly, so x=-1 gives chunk -1. getChunkNow returns null
                    // for chunks the client has not loaded, so the live world is read only where
                    // it holds real data.
                    if (mc.level.getChunkSource().getChunkNow(world.getX() >> 4, world.getZ() >> 4) != null) {
                        existing = mc.level.getBlockState(world);
                    } else if (cacheReader != null) {
                        existing = cacheReader.resolve(world.getX(), world.getY(), world.getZ());
                        if (existing == null) continue; // not cached either: can't verify, skip the voxel
                    } else {
                        continue;
                    }

                    // Uses the printer's own comparison, so a voxel counts as placed exactly when
                    // the printer would treat it as done. Tallies key on the Block, so different
                    // states of one block share a row.
                    Map<Block, Integer> target = PrinterEngine.statesMatchForPlacement(existing, desired)
                            ? placedTotals : unplacedTotals;
                    target.merge(desired.getBlock(), 1, Integer::sum);
                }
            }
        }

        // Entity rows are tallied separately and then added to each tab after its sorted block
        // rows.
        EntitySplit entitySplit = computeEntityMaterials(mc);
        return new Snapshot(
                toRows(mc, unplacedTotals, entitySplit.unplaced()),
                toRows(mc, placedTotals, entitySplit.placed()));
    }

    /** Turns a block tally into rows from big to small, with the item/entity rows appended. */
    private static List<MaterialRow> toRows(Minecraft mc, Map<Block, Integer> totals, List<MaterialRow> entityRows) {
        List<MaterialRow> rows = new ArrayList<>(totals.size());
        for (Map.Entry<Block, Integer> entry : totals.entrySet()) {
            Block block = entry.getKey();
            // Blocks without an item form fall back to their model's particle sprite as icon.
            ItemStack icon = new ItemStack(block);
            TextureAtlasSprite fallbackIcon = null;
            if (icon.isEmpty()) {
                BlockStateModel bakedModel =
                        mc.getModelManager().getBlockStateModelSet().get(block.defaultBlockState());
                fallbackIcon = bakedModel.particleMaterial().sprite();
            }
            rows.add(new MaterialRow(block.getName(), entry.getValue(), icon, fallbackIcon));
        }
        // Descending by count; equal counts keep first-seen order because the sort is stable.
        rows.sort(Comparator.comparingInt(MaterialRow::count).reversed());
        rows.addAll(entityRows); // entity rows go after the block rows
        return rows;
    }

    /** Unplaced/placed entity material rows, already split. */
    private record EntitySplit(List<MaterialRow> unplaced, List<MaterialRow> placed) {}

    /**
     * Tallies the item/entity materials of the ghost entities into unplaced and placed, by
     * looking for a matching real entity near each ghost's world position.
     */
    private static EntitySplit computeEntityMaterials(Minecraft mc) {
        List<SchematicGhostRenderer.GhostEntity> ghosts = SchematicGhostRenderer.resolvedGhostEntities();
        if (ghosts.isEmpty() || mc.level == null) {
            return new EntitySplit(List.of(), List.of());
        }
        BlockPos anchor = SchematicPlacement.anchor();
        // Keys combine a kind prefix with colour, item, variant or slot. Matching materials from
        // different ghosts therefore merge into one row, while a frame and the item inside it stay
        // apart.
        Map<String, MaterialRow> unplaced = new LinkedHashMap<>();
        Map<String, MaterialRow> placed = new LinkedHashMap<>();
        for (SchematicGhostRenderer.GhostEntity ghost : ghosts) {
            // World position is the anchor plus the ghost's relative offset; anchor (100,64,200)
            // with offset (0.5,1,0.5) gives (100.5,65,200.5).
            Vec3 pos = new Vec3(
                    anchor.getX() + ghost.relX(), anchor.getY() + ghost.relY(), anchor.getZ() + ghost.relZ());
            Entity entity = ghost.entity();

            // A cushion counts as placed only if the real counterpart is also a cushion of the
            // same colour, and each colour gets its own row.
            if (entity instanceof Cushion cushion) {
                boolean present = EntityPrinterEngine.findRealCounterpart(mc.level, entity.getType(), pos, 1.0)
                        instanceof Cushion real && real.getColor() == cushion.getColor();
                addOne(present ? placed : unplaced, "cushion:" + cushion.getColor(),
                        new ItemStack(Items.CUSHION.pick(cushion.getColor())));
                continue;
            }
            // The frame and its held item are counted separately. The held item is judged only
            // when a real frame exists, so with no frame it appears in neither tab, and any
            // non-empty item in the real frame counts as satisfied.
            if (entity instanceof ItemFrame frame) {
                Entity real = EntityPrinterEngine.findRealCounterpart(mc.level, entity.getType(), pos, 1.0);
                var frameItem = frame instanceof GlowItemFrame ? Items.GLOW_ITEM_FRAME : Items.ITEM_FRAME;
                boolean frameThere = real instanceof ItemFrame;
                addOne(frameThere ? placed : unplaced, "frame:" + frameItem, new ItemStack(frameItem));
                if (frameThere && !frame.getItem().isEmpty()) {
                    boolean itemThere = !((ItemFrame) real).getItem().isEmpty();
                    addOne(itemThere ? placed : unplaced, "frame_item:" + frame.getItem().getItem(),
                            frame.getItem().copyWithCount(1));
                }
                continue;
            }
            // Besides the type, the real painting's variant must equal the ghost's. The row's
            // stack carries that variant component, and the key includes the variant name, so each
            // motif is its own row.
            if (entity instanceof Painting painting) {
                boolean present = EntityPrinterEngine.findRealCounterpart(mc.level, entity.getType(), pos, 1.5)
                        instanceof Painting real && real.getVariant().equals(painting.getVariant());
                ItemStack paintingItem = new ItemStack(Items.PAINTING);
                paintingItem.set(DataComponents.PAINTING_VARIANT, painting.getVariant());
                addOne(present ? placed : unplaced, "painting:" + painting.getVariant().getRegisteredName(), paintingItem);
                continue;
            }
            // If no real stand exists, only the stand goes to Unplaced and its equipment is not
            // listed. Otherwise each non-empty ghost slot is checked with ItemStack.matches, which
            // compares item, count and components.
            if (entity instanceof ArmorStand stand) {
                Entity real = EntityPrinterEngine.findRealCounterpart(mc.level, entity.getType(), pos, 1.0);
                if (!(real instanceof ArmorStand realStand)) {
                    addOne(unplaced, "armor_stand", new ItemStack(Items.ARMOR_STAND));
                    continue;
                }
                addOne(placed, "armor_stand", new ItemStack(Items.ARMOR_STAND));
                for (var slot : java.util.List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
                        EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)) {
                    ItemStack wanted = stand.getItemBySlot(slot);
                    if (wanted.isEmpty()) continue;
                    boolean satisfied = ItemStack.matches(realStand.getItemBySlot(slot), wanted);
                    // Keying by slot as well as item keeps, for example, the same item on the head
                    // and in the main hand as separate rows.
                    addOne(satisfied ? placed : unplaced, "stand_equip:" + slot + ":" + wanted.getItem(),
                            wanted.copyWithCount(1));
                }
            }
        }
        // Entity rows keep their insertion order and are not sorted by count.
        return new EntitySplit(new ArrayList<>(unplaced.values()), new ArrayList<>(placed.values()));
    }

    /** Adds one to the row under the given key, creating it from the icon's name when new. */
    private static void addOne(Map<String, MaterialRow> byKey, String key, ItemStack icon) {
        // On an existing key, the merge keeps the first row's name and icon and adds one, so three
        // ghosts with the same key end as a single row with count 3.
        byKey.merge(key, new MaterialRow(icon.getHoverName(), 1, icon, null),
                (existing, one) -> new MaterialRow(
                        existing.name(), existing.count() + one.count(), existing.icon(), existing.fallbackIcon()));
    }

    /**
     * fallbackIcon is non-null only when icon is empty, because addOne always passes null and
     * toRows sets it only for item-less blocks.
     */
    private record MaterialRow(
            Component name,
            int count,
            ItemStack icon, // empty when no item form exists and only fallbackIcon is usable
            TextureAtlasSprite fallbackIcon) {}

    /**
     * Exposes ObjectSelectionList's protected addEntry and clearEntries so the screen can
     * repopulate rows.
     */
    private final class MaterialsList extends ObjectSelectionList<MaterialListEntry> {
        MaterialsList(Minecraft mc, int width, int height, int y, int itemHeight) {
            super(mc, width, height, y, itemHeight);
        }

        void addRow(MaterialListEntry entry) {
            this.addEntry(entry);
        }

        void clearRows() {
            this.clearEntries();
        }
    }

    private final class MaterialListEntry extends ObjectSelectionList.Entry<MaterialListEntry> {
        private final MaterialRow row;

        MaterialListEntry(MaterialRow row) {
            this.row = row;
        }

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // The icon sits 2 pixels into the row. Text starts 18 pixels later, clearing the
            // 16-pixel icon with a 2-pixel gap, and is lowered 6 pixels to line up with the icon.
            int iconX = this.getContentX() + 2;
            int iconY = this.getContentY() + 2;

            // The item icon takes precedence; a row with neither an item nor a sprite draws no
            // icon but keeps the same text offset.
            if (!this.row.icon().isEmpty()) {
                graphics.item(this.row.icon(), iconX, iconY);
            } else if (this.row.fallbackIcon() != null) {
                graphics.blitSprite(
                        RenderPipelines.GUI_TEXTURED,
                        this.row.fallbackIcon(),
                        iconX, iconY, 16, 16);
            }

            int textX = iconX + 18;
            int textY = this.getContentY() + 6;
            graphics.text(MaterialsListScreen.this.font, this.row.name(), textX, textY, 0xFFFFFFFF);

            // The count is measured first so it can be right-aligned 4 pixels from the row's right
            // edge; the name is not trimmed and can run under it.
            Component countText = Component.literal("x " + this.row.count());
            int countWidth = MaterialsListScreen.this.font.width(countText);
            graphics.text(MaterialsListScreen.this.font, countText,
                    this.getContentRight() - countWidth - 4, textY, 0xFFFFFFFF);
        }

        @Override
        public Component getNarration() {
            return this.row.name();
        }
    }
}
