package com.oblatro.archetect.client;

/**
 * Player-adjustable printer settings: an enable flag and the placement delay in client ticks,
 * clamped to [{@link #MIN_DELAY_TICKS}, {@link #MAX_DELAY_TICKS}].
 */
final class PrinterSettings {

    static final int MIN_DELAY_TICKS = 2;
    static final int MAX_DELAY_TICKS = 40;

    /**
     * Volatile so a write from one thread is seen by reads on another.
     */
    private static volatile boolean enabled = false;
    private static volatile int placeDelayTicks = 4;

    private PrinterSettings() {}

    static boolean enabled() {
        return enabled;
    }

    static void setEnabled(boolean value) {
        enabled = value;
    }

    static int placeDelayTicks() {
        return placeDelayTicks;
    }

    static void setPlaceDelayTicks(int value) {
        // Clamps into the allowed range: 0 becomes 2, 100 becomes 40, 7 stays 7.
        placeDelayTicks = Math.max(MIN_DELAY_TICKS, Math.min(MAX_DELAY_TICKS, value));
    }
}
