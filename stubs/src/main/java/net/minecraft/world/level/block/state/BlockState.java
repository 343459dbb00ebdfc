// Stand-in for Minecraft's BlockState (the game is not available here): one block with one value for
// each of its properties. Every state of a block is made once, so states compare by reference.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

public final class BlockState {
    private final Block block;
    /** Values in the block's property order (sorted by name). */
    private final List<Comparable<?>> values;
    private final Map<List<Comparable<?>>, BlockState> siblings;

    public BlockState(Block block, List<Comparable<?>> values, Map<List<Comparable<?>>, BlockState> siblings) {
        this.block = block;
        this.values = values;
        this.siblings = siblings;
    }

    public Block getBlock() {
        return block;
    }

    public boolean isAir() {
        return block.isAir();
    }

    /** Air, water, grass and the like: a placement may take their place. */
    public boolean canBeReplaced() {
        return block.isReplaceable();
    }

    public Collection<Property<?>> getProperties() {
        return Collections.unmodifiableList(block.getStateProperties());
    }

    public boolean hasProperty(Property<?> property) {
        return block.getStateProperties().contains(property);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T getValue(Property<T> property) {
        int i = block.getStateProperties().indexOf(property);
        if (i < 0) {
            throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        }
        return (T) values.get(i);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        int i = block.getStateProperties().indexOf(property);
        if (i < 0 || !property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        List<Comparable<?>> changed = new ArrayList<>(values);
        changed.set(i, value);
        return siblings.get(changed);
    }

    /** Turns the facing-like properties (facing, axis). */
    public BlockState rotate(Rotation rotation) {
        // Every direction-valued property and any horizontal axis is turned here, while
        // Minecraft's BlockState hands rotation to the block, whose default returns the state
        // unchanged.
        BlockState state = this;
        for (Property<?> property : block.getStateProperties()) {
            Comparable<?> value = state.values.get(block.getStateProperties().indexOf(property));
            if (value instanceof Direction dir) {
                state = state.withUnchecked(property, rotation.rotate(dir));
            } else if (property == BlockStateProperties.AXIS && value != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                state = state.withUnchecked(property, value == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            }
        }
        return state;
    }

    /** Mirrors the facing properties. */
    public BlockState mirror(Mirror mirror) {
        // Every direction-valued property is flipped here, while in Minecraft the block decides,
        // and by default it leaves the state unchanged.
        BlockState state = this;
        for (Property<?> property : block.getStateProperties()) {
            Comparable<?> value = state.values.get(block.getStateProperties().indexOf(property));
            if (value instanceof Direction dir) {
                state = state.withUnchecked(property, mirror.mirror(dir));
            }
        }
        return state;
    }

    private BlockState withUnchecked(Property<?> property, Comparable<?> value) {
        if (!property.getPossibleValues().contains(value)) {
            return this;
        }
        List<Comparable<?>> changed = new ArrayList<>(values);
        changed.set(block.getStateProperties().indexOf(property), value);
        return siblings.get(changed);
    }

    /** "ns:id[k=v,...]", properties in name order. */
    @Override
    public String toString() {
        // Minecraft's BlockState prints the block as Block{ns:id} before the brackets, while here
        // only the id is printed.
        StringBuilder out = new StringBuilder(block.getId().toString());
        List<Property<?>> properties = block.getStateProperties();
        if (!properties.isEmpty()) {
            out.append('[');
            for (int i = 0; i < properties.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                out.append(properties.get(i).getName()).append('=').append(properties.get(i).getNameUnchecked(values.get(i)));
            }
            out.append(']');
        }
        return out.toString();
    }
}
