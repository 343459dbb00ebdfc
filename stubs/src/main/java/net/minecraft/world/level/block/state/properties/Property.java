// Stand-in for Minecraft's block-state Property (the game is not available here): a name and its
// possible values, each with a string form.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract List<T> getPossibleValues();

    /** The string form of a value, as in {@code facing=north}. */
    public String getName(T value) {
        return value.toString();
    }

    public Optional<T> getValue(String valueName) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(valueName)) {
                return Optional.of(value);
            }
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public String getNameUnchecked(Comparable<?> value) {
        return getName((T) value);
    }

    /**
     * Minecraft's Property prints its name, value class and values, while this gives only the
     * name, which also shapes BlockState's error messages.
     */
    @Override
    public String toString() {
        return name;
    }
}
