// Stand-in for Fabric API's LevelRenderEvents (Fabric is not available here): fired while a frame of the
// level is drawn, after the entities were submitted.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<AfterEntities> AFTER_ENTITIES = new Event<>();

    private LevelRenderEvents() {}

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(LevelRenderContext context);
    }
}
