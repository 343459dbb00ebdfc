// Stand-in for Minecraft's PalettedContainer (the game is not available here): 4096 cells as indices
// into a palette of the values seen.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final List<T> palette = new ArrayList<>();
    private final int[] indices = new int[4096];

    public PalettedContainer(T initial) {
        palette.add(initial);
    }

    public T get(int x, int y, int z) {
        return palette.get(indices[(y * 16 + z) * 16 + x]);
    }

    public void set(int x, int y, int z, T value) {
        // The palette here only grows, with no bit-width resizing or switch to a global palette as
        // in Minecraft.
        int id = palette.indexOf(value);
        if (id < 0) {
            id = palette.size();
            palette.add(value);
        }
        indices[(y * 16 + z) * 16 + x] = id;
    }

    /** True when any palette entry matches (a value may have been placed and since replaced). */
    public boolean maybeHas(Predicate<T> predicate) {
        for (T value : palette) {
            if (predicate.test(value)) {
                return true;
            }
        }
        return false;
    }
}
