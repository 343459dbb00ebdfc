/*
 * Stores fixed-width palette indices packed into longs, each long holding 64/bitsPerEntry whole
 * entries with any leftover high bits unused, so no entry straddles two longs. The entry width
 * comes from the palette size at construction, and set and get share the same index-to-long and
 * bit-offset mapping.
 */
package com.oblatro.archetect.schematic;

public class PackedBlockArray {
    
    private final long[] data;
    private final int bitsPerEntry;
    private final int entriesPerLong;
    private final long mask;
    private final int size;
    
    public PackedBlockArray(int size, int paletteSize) {
        this.size = size;
        this.bitsPerEntry = calculateBitsPerEntry(paletteSize);
        // For example, 5 bits gives 12 entries per long and leaves 4 bits unused.
        this.entriesPerLong = 64 / bitsPerEntry;
        this.mask = (1L << bitsPerEntry) - 1;
        
        // Ceiling division: 4913 entries at 12 per long need 410 longs.
        int longCount = (size + entriesPerLong - 1) / entriesPerLong;
        this.data = new long[longCount];
    }
    
    private static int calculateBitsPerEntry(int paletteSize) {
        // A palette of 0 or 1 still gets 1 bit, so entriesPerLong stays 64.
        if (paletteSize <= 1) return 1;
        // Width of the largest index, paletteSize - 1: 20 entries means index 19, which needs 5
        // bits.
        return 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    }
    
    public void set(int index, int value) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
        }
        int longIndex = index / entriesPerLong;
        int bitOffset = (index % entriesPerLong) * bitsPerEntry;
        // Clearing before OR-ing lets an entry be overwritten without its old bits leaking into
        // the new value.
        long cleared = data[longIndex] & ~(mask << bitOffset);
        data[longIndex] = cleared | ((long) value << bitOffset);
    }
    
    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
        }
        int longIndex = index / entriesPerLong;
        int bitOffset = (index % entriesPerLong) * bitsPerEntry;
        return (int) ((data[longIndex] >>> bitOffset) & mask);
    }
    
    public int size() {
        return size;
    }
    
    public int getBitsPerEntry() {
        return bitsPerEntry;
    }
}
