// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.MinecartFurnace: a furnace minecart that burns fuel to push.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class MinecartFurnace extends AbstractMinecart {
    private int fuel;
    public Vec3 push = Vec3.ZERO;

    public MinecartFurnace(EntityType<? extends MinecartFurnace> type, Level level) {
        super(type, level);
    }

    public boolean addFuel(Vec3 from, ItemStack stack) {
        int burn = stack.is(net.minecraft.world.item.Items.COAL) || stack.is(net.minecraft.world.item.Items.CHARCOAL) ? 3600 : 0;
        if (burn == 0 || fuel + burn > 32000) return false;
        fuel += burn;
        push = position().subtract(from);
        return true;
    }

    /** Coal or charcoal used on the cart fuels it (one item each use, kept in creative) and sets it pushing away from the player. */
    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, Vec3 hit) {
        ItemStack stack = player.getItemInHand(hand);
        if (level().isClientSide() || !addFuel(player.position(), stack)) return net.minecraft.world.InteractionResult.PASS;
        if (!player.getAbilities().instabuild) stack.shrink(1);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    public int getFuel() {
        return fuel;
    }

    /** A furnace cart is slower than the others: 4 blocks a second, 3 in water. */
    @Override
    protected double getMaxSpeed(ServerLevel level) {
        return (isInWater() ? 3.0 : 4.0) / 20.0;
    }

    /** While it burns, the cart spends a unit of fuel a tick; burnt out, it no longer pushes. */
    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            if (fuel > 0) fuel--;
            if (fuel <= 0) push = Vec3.ZERO;
        }
    }

    /**
     * A burning cart drives itself along the rail the way its push points (its push turning with the rail), gaining half the
     * way to its max speed each tick.
     */
    @Override
    protected Vec3 drive(Vec3 motion, Vec3 direction) {
        if (fuel <= 0 || push.horizontalDistanceSqr() < 1.0E-7 || !(level() instanceof ServerLevel level)) return motion;
        Vec3 way = push.x * direction.x + push.z * direction.z >= 0.0 ? direction : direction.scale(-1.0);
        push = way;
        double along = Math.max(0.0, motion.x * way.x + motion.z * way.z);
        double speed = along + (getMaxSpeed(level) - along) * 0.5;
        return way.scale(Math.max(speed, along));
    }
}
