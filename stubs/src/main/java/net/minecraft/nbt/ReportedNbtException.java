// Stand-in for Minecraft's ReportedNbtException (the game is not available here): unchecked, thrown
// by NbtIo when the bytes inflate but do not hold well-formed NBT.
package net.minecraft.nbt;

public class ReportedNbtException extends RuntimeException {

    public ReportedNbtException(Throwable cause) {
        super(cause);
    }
}
