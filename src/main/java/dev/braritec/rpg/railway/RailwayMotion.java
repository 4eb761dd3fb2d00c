/*
 * Holds a per-cart speed limit in blocks per tick: the controller issues it each tick and the
 * cart's movement reads it back. Carts expose their instance through Carrier, and -1 means no
 * limit. A command only counts in the same dimension, on the tick it was issued and the tick
 * after.
 */
package dev.braritec.rpg.railway;

import dev.braritec.rpg.industry.rail.FreightRuntime;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.OldMinecartBehavior;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class RailwayMotion {
    public interface Carrier {
        RailwayMotion forest$railwayMotion();
    }

    private double limit = -1.0D;
    private long issuedAt;
    private ResourceKey<Level> dimension;

    public static void command(AbstractMinecart cart, double blocksPerTick) {
        if (cart instanceof Carrier carrier && cart.level() instanceof ServerLevel level) {
            RailwayMotion state = carrier.forest$railwayMotion();
            state.limit = blocksPerTick;
            state.issuedAt = level.getGameTime();
            state.dimension = level.dimension();
        }
    }

    public double current(long tick, ResourceKey<Level> levelDimension) {
        // Example: a command issued at tick 100 is returned at ticks 100 and 101, and -1 from tick
        // 102 on.
        return dimension == levelDimension && tick >= issuedAt && tick - issuedAt <= 1L ? limit : -1.0D;
    }

    public static double activeLimit(AbstractMinecart cart) {
        if (!(cart.level() instanceof ServerLevel level) || !cart.isOnRails()
                || !(cart instanceof Carrier carrier)) return -1.0D;
        double limit = carrier.forest$railwayMotion().current(level.getGameTime(), level.dimension());
        if (limit < 0.0D) return -1.0D;
        // A cart in water gets half the commanded limit.
        return cart.isInWater() ? limit * 0.5D : limit;
    }

    public static double speedLimit(AbstractMinecart cart, double nativeLimit) {
        double limit = activeLimit(cart);
        return limit < 0.0D ? nativeLimit : limit;
    }

    /**
     * For self-propelled movement, freight may adjust the requested vector first, then horizontal
     * speed is capped at the active limit while vertical movement is kept unchanged.
     */
    public static Vec3 railMovement(AbstractMinecart cart, MoverType moverType, Vec3 requested) {
        if (moverType == MoverType.SELF) requested = FreightRuntime.motion(cart, requested);
        double limit = activeLimit(cart);
        if (moverType != MoverType.SELF || limit < 0.0D) return requested;
        // A ridden cart with the old behaviour is first scaled by 1/0.75. If that exceeds the
        // limit the multiplier is cut: a horizontal step of 0.6 with limit 0.4 gives 0.4/0.6,
        // leaving a horizontal step of exactly 0.4.
        double multiplier = cart.isVehicle()
                && cart.getBehavior() instanceof OldMinecartBehavior ? 1.0D / 0.75D : 1.0D;
        double horizontal = requested.horizontalDistance();
        if (horizontal * multiplier > limit && horizontal > 0.0D) multiplier = limit / horizontal;
        return new Vec3(requested.x * multiplier, requested.y, requested.z * multiplier);
    }
}
