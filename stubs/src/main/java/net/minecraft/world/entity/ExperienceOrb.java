// Stand-in for Minecraft's net.minecraft.world.entity.ExperienceOrb: a plain entity kept in its level.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) {
        super(type, level);
    }

    /** On the server, a player touching the orb takes its experience, and the orb is gone. */
    @Override
    public void playerTouch(Player player) {
        if (level().isClientSide()) return;
        player.giveExperiencePoints(value);
        discard();
    }

    private int value;

    public int getValue() {
        return value;
    }

    /** Adds one orb worth the given experience at the position; nothing for zero or less. */
    public static void award(ServerLevel level, Vec3 pos, int amount) {
        if (amount <= 0) return;
        ExperienceOrb orb = new ExperienceOrb(EntityTypes.EXPERIENCE_ORB, level);
        orb.value = amount;
        orb.setPos(pos.x, pos.y, pos.z);
        level.addFreshEntity(orb);
    }
}
