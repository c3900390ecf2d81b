/*
 * Returns System.nanoTime() readings and converts the time passed since one of them to whole
 * milliseconds.
 */
package pl.draderix.backpackplus.utils;

/**
 * Elapsed time for debug logs.
 */
public final class Timing {

    private Timing() {
    }

    public static long now() {
        return System.nanoTime();
    }

    public static long elapsedMs(long start) {
        return (System.nanoTime() - start) / 1_000_000L;
    }
}
