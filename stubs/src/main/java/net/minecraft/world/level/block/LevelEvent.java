// Stand-in for Minecraft's net.minecraft.world.level.block.LevelEvent: numeric ids of level events.
package net.minecraft.world.level.block;

public class LevelEvent {
    public static final int PARTICLES_PLANT_GROWTH = 1505;
}
