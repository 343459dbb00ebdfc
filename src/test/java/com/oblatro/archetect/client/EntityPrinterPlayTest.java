/*
 * Plays the entity printer through the console. A small wall schematic with an item frame, a
 * painting, an armor stand and a cushion is captured relative to an origin, loaded as the ghost,
 * and printed by ticking the client with the printer on. The tests compare the entities then in
 * the world, the reasons EntityPrinterEngine gives for what it can't fix, and the rows of the
 * Materials screen. The client and its placement state are shared, so each test joins its own
 * world, and the rotation and mirror are cleared after every test.
 */
package com.oblatro.archetect.client;

import static com.oblatro.archetect.client.PrintPlay.printerOn;
import static com.oblatro.archetect.client.PrintPlay.schematic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oblatro.archetect.schematic.CapturedEntity;
import com.oblatro.archetect.schematic.SchematicData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Cushion;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.decoration.painting.Painting;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entity printer and the materials list, played through the console. */
class EntityPrinterPlayTest {
    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void start() {
        mc = Play.start(gameDir);
    }

    /**
     * SchematicPlacement keeps its rotation and mirror in static state; without this, the turned
     * test would leave the ghost turned for every later load.
     */
    @AfterEach
    void resetPlacement() {
        Ghost.resetTurn();
    }

    /**
     * A two-high wall along x at z 0 (planks at both ends of its foot, stone elsewhere), a frame
     * holding a stick on its upper east end, an aztec painting on its south face at x 2, a stand
     * facing west with a helmet at (1.5, 0, 2.5) and a red cushion beside it, captured as the Save
     * screen would from a copy built at (100, -60, 100).
     */
    static SchematicData withEntities() {
        return withEntities(new ItemStack(Items.STICK), EquipmentSlot.HEAD);
    }

    /** The same, with the frame holding {@code framed} and the helmet in {@code helmetSlot}. */
    static SchematicData withEntities(ItemStack framed, EquipmentSlot helmetSlot) {
        // The rows give a foot of planks, stone, planks and a top of three stone: 4 stone and 2
        // planks in all, which is what the placing tests give the player.
        SchematicData data = schematic(Map.of('s', "minecraft:stone", 'p', "minecraft:oak_planks"), "psp", "sss");
        // Each entity is built at a world position around this origin, and
        // SchematicCapture.captured stores it relative to the origin, so the loaded ghost places
        // it at the same offset from its own anchor.
        BlockPos origin = new BlockPos(100, -60, 100);
        ItemFrame frame = EntityType.ITEM_FRAME.create(mc.level);
        frame.hang(origin.offset(3, 1, 0), Direction.EAST);
        frame.setItem(framed);
        Painting painting = EntityType.PAINTING.create(mc.level);
        painting.hang(origin.offset(2, 1, 1), Direction.SOUTH);
        painting.setVariant(PaintingVariant.byName("minecraft:aztec"));
        ArmorStand stand = EntityType.ARMOR_STAND.create(mc.level);
        // The stand is centred in the cell at offset (1, 0, 2), and its yaw of 90 is expected back
        // as 90.0 once the stand is placed.
        stand.setPos(origin.getX() + 1.5, origin.getY(), origin.getZ() + 2.5);
        stand.setYRot(90f);
        stand.setItemSlot(helmetSlot, new ItemStack(Items.DIAMOND_HELMET));
        Cushion cushion = EntityType.CUSHION.create(mc.level);
        cushion.setColor(DyeColor.RED);
        cushion.setPos(origin.getX() + 2.5, origin.getY(), origin.getZ() + 2.5);
        cushion.setAttachment(origin.offset(2, 0, 2));
        data.setEntities(List.<Entity>of(frame, painting, stand, cushion).stream()
            .map(entity -> SchematicCapture.captured(entity, origin)).toList());
        return data;
    }

    static ItemStack aztecPainting() {
        ItemStack stack = new ItemStack(Items.PAINTING);
        // The PAINTING_VARIANT component is what marks this stack as aztec; a plain painting item
        // reads null here, as the left-over check in the exact test shows.
        stack.set(DataComponents.PAINTING_VARIANT, PaintingVariant.byName("minecraft:aztec"));
        return stack;
    }

    static List<Entity> entities() {
        // The box spans -10 to 10 in x and z and -70 to -50 in y, which covers every ghost
        // position these tests print to; the predicate keeps every entity found.
        return mc.level.getEntities(null, new AABB(-10, -70, -10, 10, -50, 10), e -> true);
    }

    /** The entities in the world, by kind. */
    static List<String> placed() {
        // Each kind becomes one line with its position, facing and contents, and the list is
        // sorted, so the assertions don't depend on the order the world returns entities in; any
        // other kind falls through to toString and shows up as an extra line.
        return entities().stream().map(e -> switch (e) {
            case ItemFrame frame -> "frame " + frame.getPos() + " " + frame.getDirection() + " " + frame.getItem();
            case Painting painting -> "painting " + painting.getPos() + " " + painting.getDirection() + " "
                + painting.getVariant().getRegisteredName();
            case ArmorStand stand -> "stand " + stand.position() + " " + stand.getYRot() + " "
                + stand.getItemBySlot(EquipmentSlot.HEAD);
            case Cushion cushion -> "cushion " + cushion.position() + " " + cushion.getColor();
            default -> e.toString();
        }).sorted().toList();
    }

    /**
     * These are the values of EntityPrinterEngine.blockedEntities(), one reason for each entity
     * the printer gave up on.
     */
    static Collection<String> blocked() {
        return EntityPrinterEngine.blockedEntities().values();
    }

    @Test
    void framePaintingAndStandArePlacedFilledAndEquipped() throws Exception {
        Play.lines("join sp entities");
        PrintPlay.load(gameDir, withEntities());
        // This is exactly what the schematic needs: 4 stone and 2 planks for the wall, one of each
        // entity item, a stick for the frame and a helmet for the stand; the aztec painting is
        // added below as a stack that carries its variant.
        Play.lines("give stone 4", "give oak_planks 2", "give item_frame", "give stick", "give armor_stand",
            "give diamond_helmet", "give red_cushion", "tp 3.5 -60 2.5");
        mc.player.getInventory().add(aztecPainting());
        printerOn();
        Play.lines("tick 60");
        assertEquals(List.of("cushion (2.5, -60.0, 2.5) RED", "frame BlockPos{x=3, y=-59, z=0} east 1 stick",
            "painting BlockPos{x=2, y=-59, z=1} south minecraft:aztec", "stand (1.5, -60.0, 2.5) 90.0 1 diamond_helmet"),
            placed());
        assertEquals(List.of(), List.copyOf(blocked()));
        // All 36 main inventory slots must be empty, which means every item given was used.
        for (int slot = 0; slot < 36; slot++) {
            assertTrue(mc.player.getInventory().getItem(slot).isEmpty(), "all used: " + slot);
        }
    }

    @Test
    void theFrameTakesOnlyTheCapturedStackAndAHelmetCapturedInHandIsReportedNotWorn() throws Exception {
        Play.lines("join sp exact");
        // This time the frame's captured item is an aztec painting stack, and the helmet was
        // captured in the main hand instead of the head slot.
        PrintPlay.load(gameDir, withEntities(aztecPainting(), EquipmentSlot.MAINHAND));
        Play.lines("give stone 4", "give oak_planks 2", "give item_frame", "give painting", "give armor_stand",
            "give diamond_helmet", "give red_cushion", "tp 3.5 -60 2.5");
        // Three paintings are on hand, a plain one from give and two aztec ones; one aztec
        // painting goes on the wall and one into the frame, so only the plain one should be left.
        mc.player.getInventory().add(aztecPainting().copyWithCount(2));
        printerOn();
        Play.lines("tick 60");
        assertEquals(List.of("cushion (2.5, -60.0, 2.5) RED", "frame BlockPos{x=3, y=-59, z=0} east 1 painting",
            "painting BlockPos{x=2, y=-59, z=1} south minecraft:aztec", "stand (1.5, -60.0, 2.5) 90.0 0 air"), placed());
        assertEquals(List.of("captured MAINHAND item (diamond_helmet) has no EQUIPPABLE MAINHAND component - can't be equipped there via real interaction"),
            List.copyOf(blocked()));
        List<String> left = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = mc.player.getInventory().getItem(slot);
            if (!stack.isEmpty()) {
                left.add(stack + " " + stack.get(DataComponents.PAINTING_VARIANT));
            }
        }
        // What is left is the plain painting, whose variant component is null, and the helmet the
        // stand could not wear.
        assertEquals(List.of("1 painting null", "1 diamond_helmet null"), left);
    }

    @Test
    void aTurnedAndFlippedGhostHasItsEntitiesPlacedTurned() throws Exception {
        Play.lines("join sp turned");
        PrintPlay.load(gameDir, withEntities());
        // Rotate and Flip turn the loaded ghost before the printer runs, and creative on means
        // nothing has to be given. Each entity is expected to turn with the ghost: the frame
        // facing east faces north, the painting facing south faces west, and the stand's yaw 90
        // becomes 0.
        Play.lines("key key.archetect.open_controls", "click Rotate", "click Flip", "esc", "tp -2 -60 -2",
            "creative on");
        printerOn();
        Play.lines("tick 80");
        assertEquals(List.of("cushion (-1.5, -60.0, -1.5) RED", "frame BlockPos{x=0, y=-59, z=-3} north 1 stick",
            "painting BlockPos{x=-1, y=-59, z=-2} west minecraft:aztec", "stand (-1.5, -60.0, -0.5) 0.0 1 diamond_helmet"),
            placed());
        assertEquals(List.of(), List.copyOf(blocked()));
    }

    @Test
    void whatNoInteractionCanFixIsListedAsBlocked() throws Exception {
        Play.lines("join sp blocked");
        PrintPlay.load(gameDir, withEntities());
        // Before the printer runs, the player creates states that no interaction can undo: stone
        // is set at 2 -59 0, a painting is placed on it by use (the expected reason names kebab),
        // and an item frame is placed there too before glass is taken in hand.
        Play.lines("setblock 2 -59 0 minecraft:stone", "tp 2.5 -60 3.5", "hold painting", "use 2 -59 0",
            "tp 5.5 -60 0.5", "hold item_frame", "use 2 -59 0", "hold glass");
        // The frame placed by use is found in the world and used while holding glass, so it holds
        // glass instead of the captured stick.
        ItemFrame frame = (ItemFrame) entities().stream().filter(e -> e instanceof ItemFrame).findFirst().orElseThrow();
        mc.gameMode.interact(mc.player, frame, new EntityHitResult(frame, frame.position()), InteractionHand.MAIN_HAND);
        // An armor stand placed by use takes its yaw from the player's look, which the printer
        // reports as 90° off; the stick is given so that the frame's wanted item is in the
        // inventory.
        Play.lines("tp 3.5 -60 2.5", "hold armor_stand", "use 1 -61 2", "give stick");
        printerOn();
        Play.lines("tick 8");
        // The reasons are sorted before comparing, so the order in which they are recorded doesn't
        // matter.
        assertEquals(List.of("facing is off by 90° - placement yaw comes from the player's own look direction, not settable via real interaction afterward",
            "wrong item held (glass, wants stick) - real interaction can only insert into an EMPTY frame, never swap/remove one already holding an item",
            "wrong painting variant present (Reference{minecraft:kebab}, wants Reference{minecraft:aztec}) - no real interaction can replace an already-placed painting"),
            blocked().stream().sorted().toList());
    }

    /** The open materials list as "name x count" rows, after its summary line. */
    static List<String> materials() {
        // describeScreen lists the widgets and then, after a "Drawn text:" line, each drawn
        // string. Each string is cut from just after its first quote to one before its last
        // character, so every line is taken to end in a quote. If "Drawn text:" is absent, indexOf
        // gives -1 and the whole description is read.
        List<String> lines = mc.gui.describeScreen();
        List<String> texts = lines.subList(lines.indexOf("Drawn text:") + 1, lines.size()).stream()
            .map(l -> l.substring(l.indexOf('"') + 1, l.length() - 1)).toList();
        List<String> rows = new ArrayList<>();
        // A name is followed by its "x N" count, so two texts are joined only when the second
        // starts with "x ": "Stone" then "x 3" become "Stone x 3". Texts with no count after them
        // are dropped.
        for (int i = 0; i + 1 < texts.size(); i++) {
            if (texts.get(i + 1).startsWith("x ")) {
                rows.add(texts.get(i) + " " + texts.get(i + 1));
            }
        }
        // The last drawn text is the summary line; an empty text list makes this get(-1) throw.
        rows.add(texts.get(texts.size() - 1));
        return rows;
    }

    @Test
    void materialsListFollowsThePrinterAndLeavesOutUnseenChunks() throws Exception {
        // This joins a multiplayer world, then sets one stone at 1 -59 0, the top middle of the
        // wall, before the list is opened.
        Play.lines("join mp materials.example");
        PrintPlay.load(gameDir, withEntities());
        Play.lines("setblock 1 -59 0 minecraft:stone", "give stone 3", "give oak_planks 2", "give item_frame", "give stick",
            "give armor_stand", "give diamond_helmet", "give red_cushion", "tp 3.5 -60 2.5", "key key.archetect.open_controls",
            "click Materials");
        // Before printing, 4 stone less the one set by hand leaves 3, plus 2 planks and one of
        // each entity item: 6 rows and 3 + 2 + 1 + 1 + 1 + 1 = 9. The stick and the helmet are not
        // listed here.
        assertEquals(List.of("Stone x 3", "Oak Planks x 2", "Item Frame x 1", "Painting x 1", "Armor Stand x 1",
            "Red Cushion x 1", "6 materials, 9 blocks still needed"), materials(), "by count, entities after blocks");
        Play.lines("click Placed");
        // Before printing, the only block placed is the stone set by hand.
        assertEquals(List.of("Stone x 1", "1 materials, 1 blocks placed"), materials());
        Play.lines("esc", "esc");
        printerOn();
        // With the printer on and the list open, 40 ticks place everything except the painting,
        // which the player was never given, so it alone is still needed.
        Play.lines("key key.archetect.open_controls", "click Materials", "tick 40");
        assertEquals(List.of("Painting x 1", "1 materials, 1 blocks still needed"), materials());
        Play.lines("click Placed");
        // Placed now counts the 3 printed stone plus the one set by hand, and the stick and helmet
        // that went into the frame and onto the stand: 4 + 2 + 1 + 1 + 1 + 1 + 1 = 11.
        assertEquals(List.of("Stone x 4", "Oak Planks x 2", "Item Frame x 1", "Stick x 1", "Armor Stand x 1",
            "Diamond Helmet x 1", "Red Cushion x 1", "7 materials, 11 blocks placed"), materials());
        // Typing 1000 into edit box 1 moves the ghost to x 1000; its blocks drop out of the list,
        // while its four entities are still needed.
        Play.lines("esc", "type 1 1000", "click Materials");
        assertEquals(List.of("Item Frame x 1", "Painting x 1", "Armor Stand x 1", "Red Cushion x 1",
            "4 materials, 4 blocks still needed"),
            materials(), "the blocks at x 1000 are neither loaded nor cached");
    }
}
