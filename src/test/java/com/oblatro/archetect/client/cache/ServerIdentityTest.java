/*
 * Joins worlds and servers through the game and reads ServerIdentity.current. It gives null while
 * disconnected and 'sp:' plus the world name in singleplayer. Otherwise it gives 'mp:' plus the
 * address, trimmed and lower-cased, with the default port 25565 dropped.
 */
package com.oblatro.archetect.client.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

/** The key each world's cache is filed under. */
class ServerIdentityTest {
    private final Minecraft mc = Minecraft.getInstance();

    @Test
    void singleplayerIsKeyedByWorldFolderAndServersByHostWithoutTheDefaultPort() {
        mc.disconnect();
        assertNull(ServerIdentity.current());
        mc.joinSingleplayer("My World");
        assertEquals("sp:My World", ServerIdentity.current());
        assertEquals("mp:play.example.com", keyOf("Play.Example.COM:25565"));
        assertEquals("mp:play.example.com:25566", keyOf(" play.example.com:25566 "));
    }

    @Test
    void ipv6LiteralsLoseOnlyATrailingDefaultPortAfterTheBracket() {
        assertEquals("mp:[::1]", keyOf("[::1]:25565"));
        assertEquals("mp:[::1]:25566", keyOf("[::1]:25566"));
        // Without brackets, the trailing ':25565' reads as the last address group, so it is kept.
        assertEquals("mp:fe80::1:25565", keyOf("fe80::1:25565"));
    }

    private String keyOf(String address) {
        mc.joinMultiplayer(address);
        return ServerIdentity.current();
    }
}
