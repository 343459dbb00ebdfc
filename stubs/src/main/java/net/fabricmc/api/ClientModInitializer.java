// Stand-in for Fabric Loader's ClientModInitializer (the real loader is not available here).
package net.fabricmc.api;

/** A mod's {@code client} entrypoint. */
public interface ClientModInitializer {
    void onInitializeClient();
}
