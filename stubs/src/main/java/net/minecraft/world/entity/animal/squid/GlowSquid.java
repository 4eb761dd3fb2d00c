// Stand-in for Minecraft's net.minecraft.world.entity.animal.squid.GlowSquid: a glow squid.
package net.minecraft.world.entity.animal.squid;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GlowSquid extends AgeableMob {
    private int darkTicksRemaining;

    public GlowSquid(EntityType<? extends GlowSquid> type, Level level) {
        super(type, level);
    }

    public int getDarkTicksRemaining() {
        return darkTicksRemaining;
    }

    @Override
    public void aiStep() {
        // Dark ticks never count down here, unlike Minecraft's glow squid.
        super.aiStep();
    }
}
