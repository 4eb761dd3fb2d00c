// Stand-in for Minecraft's net.minecraft.world.clock.WorldClock: a named world clock.
package net.minecraft.world.clock;

public record WorldClock(String name) {
}
