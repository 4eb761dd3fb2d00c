// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.Minecart: a plain rideable minecart.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Minecart extends AbstractMinecart {
    public Minecart(EntityType<? extends Minecart> type, Level level) {
        super(type, level);
    }

    /** A player who isn't sneaking, using a cart nobody rides, gets in. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand, Vec3 hit) {
        if (player.isSecondaryUseActive() || isVehicle()) return InteractionResult.PASS;
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        return player.startRiding(this) ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }
}
