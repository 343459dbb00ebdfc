// Stand-in for Minecraft's NbtAccounter (the game is not available here): the most bytes one NBT
// read may take; NbtIo hands it to adventure-nbt's reader, which fails a read that goes over.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter unlimitedHeap() {
        // The game's also caps nesting depth at 512.
        return new NbtAccounter(Long.MAX_VALUE);
    }

    long quota() {
        return quota;
    }
}
