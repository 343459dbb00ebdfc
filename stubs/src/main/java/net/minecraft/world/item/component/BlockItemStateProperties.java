// Stand-in for Minecraft's BlockItemStateProperties (the game is not available here): property values
// a block item places its block with.
package net.minecraft.world.item.component;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> changed = new LinkedHashMap<>(properties);
        changed.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(changed));
    }

    /** The state with these values applied where the block has such a property. */
    public BlockState apply(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            String value = properties.get(property.getName());
            if (value != null) {
                state = withValue(state, property, value);
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}
