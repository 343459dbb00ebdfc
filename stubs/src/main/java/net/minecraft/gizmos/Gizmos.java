// Stand-in for Minecraft's Gizmos (the game is not available here): debug shapes are added to the
// collection open on this thread; the game keeps what a tick collected for its frames.
package net.minecraft.gizmos;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Gizmos {
    private static final ThreadLocal<List<String>> CURRENT = new ThreadLocal<>();

    private Gizmos() {}

    /** Adds a box to the open collection; outside one it is dropped, as in the game. */
    public static String cuboid(AABB box, GizmoStyle style) {
        String gizmo = "cuboid " + box + " " + style;
        List<String> sink = CURRENT.get();
        if (sink != null) {
            sink.add(gizmo);
        }
        return gizmo;
    }

    /** Opens a collection into {@code sink} until closed. */
    public static TemporaryCollection collectInto(List<String> sink) {
        List<String> previous = CURRENT.get();
        CURRENT.set(sink);
        return new TemporaryCollection(previous);
    }

    public static final class TemporaryCollection implements AutoCloseable {
        private final List<String> previous;

        TemporaryCollection(List<String> previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            CURRENT.set(previous);
        }
    }
}
