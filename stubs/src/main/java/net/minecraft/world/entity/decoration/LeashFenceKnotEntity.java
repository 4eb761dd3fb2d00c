// Stand-in for Minecraft's net.minecraft.world.entity.decoration.LeashFenceKnotEntity: a leash knot on a fence.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class LeashFenceKnotEntity extends BlockAttachedEntity {
    public LeashFenceKnotEntity(EntityType<? extends LeashFenceKnotEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Defers here; the game's knot ties on the player's leashed mobs.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        return super.interact(player, hand, hit);
    }
}
