// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.PistonType: normal or sticky piston head.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum PistonType implements StringRepresentable {
    DEFAULT, STICKY;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
