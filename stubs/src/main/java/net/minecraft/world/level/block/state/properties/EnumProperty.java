// Stand-in for Minecraft's EnumProperty (the game is not available here): values named by their
// lower-case constant names.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

/**
 * Values are named by their lower-cased constant names, while Minecraft requires
 * StringRepresentable enums and uses their serialized names.
 */
public final class EnumProperty<E extends Enum<E>> extends Property<E> {
    private final List<E> values;

    private EnumProperty(String name, List<E> values) {
        super(name);
        this.values = values;
    }

    public static <E extends Enum<E>> EnumProperty<E> create(String name, Class<E> type) {
        return new EnumProperty<>(name, List.of(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <E extends Enum<E>> EnumProperty<E> create(String name, E... values) {
        return new EnumProperty<>(name, List.of(values));
    }

    @Override
    public List<E> getPossibleValues() {
        return values;
    }

    @Override
    public String getName(E value) {
        return value.name().toLowerCase(Locale.ROOT);
    }
}
