package com.oblatro.archetect.client.cache;

import com.oblatro.archetect.client.mixin.MinecraftServerAccessor;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;

/**
 * Identifies the world the player is in, for keying the chunk cache per server.
 * <ul>
 *   <li>Singleplayer: {@code "sp:" + levelId} (the world folder name).</li>
 *   <li>Multiplayer: {@code "mp:" + address} with the default Minecraft port stripped
 *       and the host lower-cased, so {@code example.com} and {@code example.com:25565}
 *       share one key.</li>
 * </ul>
 * Returns {@code null} when no world is active.
 */
public final class ServerIdentity {

    private static final String DEFAULT_PORT_SUFFIX = ":25565";

    private ServerIdentity() {}

    /**
     * @return a stable key identifying the current world, or {@code null} if the player
     *         is not in a world.
     */
    public static String current() {
        Minecraft mc = Minecraft.getInstance();
        // No client level means no active world, whether singleplayer or multiplayer.
        if (mc.level == null) return null;

        if (mc.isLocalServer()) {
            // A singleplayer world is an IntegratedServer backed by a storage session.
            IntegratedServer server = mc.getSingleplayerServer();
            if (server == null) return null;
            // The accessor exposes the server's storage session; its level id is the world folder
            // name.
            String levelId = ((MinecraftServerAccessor) server).archetect$storageSource().getLevelId();
            return "sp:" + levelId;
        }

        ServerData info = mc.getCurrentServer();
        if (info == null || info.ip == null) return null;
        return "mp:" + normalizeAddress(info.ip);
    }

    /**
     * Strips the default port and lower-cases the host, leaving IPv6 addresses intact.
     */
    private static String normalizeAddress(String ip) {
        // Locale.ROOT keeps lower-casing independent of the user's locale, so the same host always
        // yields the same key.
        String address = ip.trim().toLowerCase(Locale.ROOT);
        // IPv6 literal: "[host]" or "[host]:port" - only strip a default port that comes
        // after the bracket, never a bare colon from the address itself.
        if (address.startsWith("[")) {
            int close = address.indexOf(']');
            // Strips only an exact trailing ":25565" after the bracket: "[::1]:25565" gives
            // "[::1]", while "[::1]:25566" and "[::1]" are returned as they are.
            if (close >= 0 && address.length() == close + 1 + DEFAULT_PORT_SUFFIX.length()
                    && address.regionMatches(close + 1, DEFAULT_PORT_SUFFIX, 0, DEFAULT_PORT_SUFFIX.length())) {
                return address.substring(0, close + 1);
            }
            return address;
        }
        // More than one colon means an unbracketed IPv6 literal - leave it intact.
        if (address.endsWith(DEFAULT_PORT_SUFFIX) && address.indexOf(':') == address.lastIndexOf(':')) {
            return address.substring(0, address.length() - DEFAULT_PORT_SUFFIX.length());
        }
        return address;
    }

    /** A server key made safe to use as a directory name. */
    static String sanitizeForPath(String key) {
        // Anything outside [a-zA-Z0-9._-], such as ':' and brackets, becomes '_'.
        return key.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
