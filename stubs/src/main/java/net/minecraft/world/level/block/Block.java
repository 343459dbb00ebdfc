// Stand-in for Minecraft's Block (the game is not available here): a registered block with its state
// properties, every state made up front, and a placement rule (the default state, unless a subclass
// turns it toward the player or the clicked face).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;

public class Block implements ItemLike {
    private final Properties settings;
    private final List<Property<?>> stateProperties;
    private final Map<List<Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;

    public Block(Properties settings, Property<?>... stateProperties) {
        this.settings = settings;
        List<Property<?>> sorted = new ArrayList<>(Arrays.asList(stateProperties));
        sorted.sort(Comparator.comparing(Property::getName));
        this.stateProperties = List.copyOf(sorted);
        List<List<Comparable<?>>> combos = new ArrayList<>();
        combos.add(List.of());
        for (Property<?> property : this.stateProperties) {
            List<List<Comparable<?>>> next = new ArrayList<>();
            for (List<Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    List<Comparable<?>> longer = new ArrayList<>(combo);
                    longer.add(value);
                    next.add(List.copyOf(longer));
                }
            }
            combos = next;
        }
        for (List<Comparable<?>> combo : combos) {
            states.put(combo, new BlockState(this, combo, states));
        }
        this.defaultState = states.get(combos.get(0));
    }

    /** Block settings, kept as given. */
    public static final class Properties {
        MapColor mapColor = MapColor.STONE;
        boolean air;
        boolean replaceable;

        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties air() {
            this.air = true;
            // Here air also makes the block replaceable; the game's air() only marks the block as
            // air, and replaceable is set separately.
            this.replaceable = true;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    public List<Property<?>> getStateProperties() {
        return stateProperties;
    }

    public boolean isAir() {
        return settings.air;
    }

    public boolean isReplaceable() {
        return settings.replaceable;
    }

    public MapColor defaultMapColor() {
        return settings.mapColor;
    }

    public Identifier getId() {
        return BuiltInRegistries.BLOCK.getKey(this);
    }

    /** The state a placement with this context makes; null when the block refuses it. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called after a player placed this block, for the parts a placement adds (door tops, bed heads). */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
    }

    /** {@link Items#AIR} when the block has no item form. */
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** "Oak Stairs" for minecraft:oak_stairs. */
    public MutableComponent getName() {
        // A title-cased id here; the game gives a translatable name.
        return Component.literal(titleCase(getId()));
    }

    /** The id's path as words with capitals, which the stand-in shows for blocks and items alike. */
    public static String titleCase(Identifier id) {
        StringBuilder name = new StringBuilder();
        for (String word : id.getPath().split("_")) {
            if (!name.isEmpty()) {
                name.append(' ');
            }
            name.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return name.toString();
    }

    @Override
    public String toString() {
        return "Block{" + getId() + "}";
    }
}
