// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttributes: the environment attributes the mod reads.
package net.minecraft.world.attribute;

public class EnvironmentAttributes {
    public static final EnvironmentAttribute<Float> SUN_ANGLE = new EnvironmentAttribute<>("sun_angle", 0.0F);
    public static final EnvironmentAttribute<MoonPhase> MOON_PHASE = new EnvironmentAttribute<>("moon_phase", new MoonPhase(0));
    public static final EnvironmentAttribute<Boolean> CAN_START_RAID = new EnvironmentAttribute<>("can_start_raid", true);
}
