// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.CreakingHeartState: the state of a creaking heart.
package net.minecraft.world.level.block.state.properties;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum CreakingHeartState implements StringRepresentable {
    UPROOTED, DORMANT, AWAKE;

    @Override
    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
