// Stand-in for Fabric Loader's ModInitializer (the real loader is not available here).
package net.fabricmc.api;

/** A mod's {@code main} entrypoint. */
public interface ModInitializer {
    void onInitialize();
}
