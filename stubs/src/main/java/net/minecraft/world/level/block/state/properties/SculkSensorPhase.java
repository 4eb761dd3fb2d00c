// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SculkSensorPhase: the phase of a sculk sensor.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum SculkSensorPhase implements StringRepresentable {
    INACTIVE, ACTIVE, COOLDOWN;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
