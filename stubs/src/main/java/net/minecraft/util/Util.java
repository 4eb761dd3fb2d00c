// Stand-in for Minecraft's net.minecraft.util.Util: clock helpers.
package net.minecraft.util;

public class Util {
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long toMillis(double seconds) {
        return (long) (seconds * 1000.0);
    }
}
