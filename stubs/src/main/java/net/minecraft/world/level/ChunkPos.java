// Stand-in for Minecraft's ChunkPos (the game is not available here): a chunk column, equal by value.
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
    public long pack() {
        return pack(x, z);
    }

    public static long pack(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32);
    }

    public static ChunkPos unpack(long packed) {
        return new ChunkPos((int) packed, (int) (packed >>> 32));
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
