// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: a plain entity kept in its level.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    public void playerTouch(Player player) {
    }
}
