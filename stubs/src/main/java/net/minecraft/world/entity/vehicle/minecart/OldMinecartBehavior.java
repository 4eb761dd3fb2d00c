// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.OldMinecartBehavior: the classic minecart movement.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.phys.Vec3;

public class OldMinecartBehavior extends MinecartBehavior {
    /** How much an ascending rail pulls a cart downhill each tick. */
    private static final double SLOPE_PULL = 0.0078125;

    public OldMinecartBehavior(AbstractMinecart minecart) {
        super(minecart);
    }

    /**
     * One tick of the cart on the server: gravity pulls it; on a rail (its block, or the rail just below) it moves along the
     * track, otherwise it moves freely (falling, sliding to a stop on the ground) no faster than its max speed.
     */
    @Override
    public void tick() {
        if (!(minecart.level() instanceof ServerLevel level)) return;
        if (!minecart.isNoGravity()) minecart.setDeltaMovement(minecart.getDeltaMovement().add(0.0, -0.04, 0.0));
        BlockPos railPos = minecart.getCurrentBlockPosOrRailBelow();
        BlockState state = level.getBlockState(railPos);
        minecart.setOnRails(BaseRailBlock.isRail(state));
        if (minecart.isOnRails()) {
            moveAlongTrack(level);
        } else {
            comeOffTrack(level);
        }
    }

    /** Off the rails: the cart moves by its motion (capped at its max speed sideways) and slows, much more on the ground. */
    private void comeOffTrack(ServerLevel level) {
        double max = minecart.getMaxSpeed(level);
        Vec3 motion = minecart.getDeltaMovement();
        minecart.setDeltaMovement(Math.clamp(motion.x, -max, max), motion.y, Math.clamp(motion.z, -max, max));
        if (minecart.onGround()) minecart.setDeltaMovement(minecart.getDeltaMovement().scale(0.5));
        minecart.move(MoverType.SELF, minecart.getDeltaMovement());
        if (!minecart.onGround()) minecart.setDeltaMovement(minecart.getDeltaMovement().scale(0.95));
    }

    /**
     * On a rail: the cart sits on the rail and its motion follows the rail's shape (a curve turns it from the exit it came in
     * by toward the other); a slope pulls it downhill; a powered rail speeds it up (starting it off a solid block behind it)
     * and an unpowered one brakes it; a burning furnace cart drives itself. It then moves along the rail, each way no
     * faster than its max speed (a ridden cart at three quarters of its motion), keeps to the rail's middle and slows by
     * friction.
     */
    protected void moveAlongTrack(ServerLevel level) {
        BlockPos pos = minecart.getCurrentBlockPosOrRailBelow();
        BlockState state = level.getBlockState(pos);
        RailShape shape = state.getValue(((BaseRailBlock) state.getBlock()).getShapeProperty());
        minecart.resetFallDistance();
        Vec3i[] exits = exits(shape);
        Vec3 motion = minecart.getDeltaMovement();
        // The exit the cart heads for is the one its motion points to most.
        Vec3i out = dot(motion, exits[0]) >= dot(motion, exits[1]) ? exits[0] : exits[1];
        Vec3i in = out == exits[0] ? exits[1] : exits[0];
        Vec3 direction = new Vec3(out.getX() - in.getX(), 0.0, out.getZ() - in.getZ()).normalize();
        double speed = Math.max(0.0, motion.x * direction.x + motion.z * direction.z);
        if (motion.horizontalDistanceSqr() > 1.0E-7 && speed == 0.0) speed = motion.horizontalDistance();
        Vec3i up = uphill(shape);
        if (up != null) speed += (up.equals(out) ? -SLOPE_PULL : SLOPE_PULL);
        if (speed < 0.0) {
            direction = direction.scale(-1.0);
            speed = -speed;
        }
        motion = direction.scale(speed);
        boolean powered = false, brake = false;
        // Only the powered rail itself: other rails of its class (the mod's copper rail) ride as plain rails.
        if (state.is(Blocks.POWERED_RAIL)) {
            powered = state.getValue(PoweredRailBlock.POWERED);
            brake = !powered;
        }
        if (brake) {
            motion = motion.horizontalDistance() < 0.03 ? Vec3.ZERO : motion.scale(0.5);
        } else if (powered) {
            double length = motion.horizontalDistance();
            if (length > 0.01) {
                motion = motion.add(motion.scale(0.06 / length));
            } else {
                // A still cart on a powered rail is started away from a solid block at one end of the rail.
                Vec3i straight = new Vec3i(exits[0].getX() - exits[1].getX(), 0, exits[0].getZ() - exits[1].getZ());
                if (level.getBlockState(pos.offset(exits[1])).isRedstoneConductor(level, pos.offset(exits[1]))) motion = new Vec3(straight.getX(), 0.0, straight.getZ()).normalize().scale(0.02);
                else if (level.getBlockState(pos.offset(exits[0])).isRedstoneConductor(level, pos.offset(exits[0]))) motion = new Vec3(-straight.getX(), 0.0, -straight.getZ()).normalize().scale(0.02);
            }
        }
        motion = minecart.drive(motion, direction);
        minecart.setDeltaMovement(motion);
        // The cart keeps to the rail's middle line across its way.
        centre(pos, shape);
        double max = minecart.getMaxSpeed(level);
        double scale = minecart.isVehicle() ? 0.75 : 1.0;
        minecart.setClimbing(up != null);
        minecart.setOnGround(true);
        minecart.move(MoverType.SELF, new Vec3(Math.clamp(motion.x * scale, -max, max), 0.0, Math.clamp(motion.z * scale, -max, max)));
        minecart.setClimbing(false);
        // After the move the cart sits on the rail it is now over (a slope's height where it is along it).
        BlockPos now = minecart.getCurrentBlockPosOrRailBelow();
        BlockState there = level.getBlockState(now);
        if (BaseRailBlock.isRail(there)) {
            RailShape nowShape = there.getValue(((BaseRailBlock) there.getBlock()).getShapeProperty());
            minecart.setPos(minecart.getX(), railHeight(now, nowShape), minecart.getZ());
        }
        double friction = minecart.isVehicle() ? 0.997 : 0.96;
        Vec3 after = minecart.getDeltaMovement();
        minecart.setDeltaMovement(after.x * friction, 0.0, after.z * friction);
    }

    /** The cart is set on the rail's middle line: the straight line between the rail's two exits through its block. */
    private void centre(BlockPos pos, RailShape shape) {
        Vec3i[] exits = exits(shape);
        Vec3 a = new Vec3(pos.getX() + 0.5 + exits[0].getX() * 0.5, 0.0, pos.getZ() + 0.5 + exits[0].getZ() * 0.5);
        Vec3 b = new Vec3(pos.getX() + 0.5 + exits[1].getX() * 0.5, 0.0, pos.getZ() + 0.5 + exits[1].getZ() * 0.5);
        Vec3 line = b.subtract(a);
        double t = Math.clamp(((minecart.getX() - a.x) * line.x + (minecart.getZ() - a.z) * line.z) / line.horizontalDistanceSqr(), 0.0, 1.0);
        minecart.setPos(a.x + line.x * t, railHeight(pos, shape), a.z + line.z * t);
    }

    /** The height a cart sits at over the rail: just above its block, rising along a slope toward its upper side. */
    private double railHeight(BlockPos pos, RailShape shape) {
        Vec3i up = uphill(shape);
        double base = pos.getY() + 0.0625;
        if (up == null) return base;
        double along = (minecart.getX() - pos.getX() - 0.5) * up.getX() + (minecart.getZ() - pos.getZ() - 0.5) * up.getZ();
        return base + Math.clamp(along + 0.5, 0.0, 1.0);
    }

    private static double dot(Vec3 motion, Vec3i exit) {
        return motion.x * exit.getX() + motion.z * exit.getZ();
    }

    /** The two sides a rail of this shape leads out of its block by. */
    public static Vec3i[] exits(RailShape shape) {
        Vec3i north = new Vec3i(0, 0, -1), south = new Vec3i(0, 0, 1), east = new Vec3i(1, 0, 0), west = new Vec3i(-1, 0, 0);
        return switch (shape) {
            case NORTH_SOUTH, ASCENDING_NORTH, ASCENDING_SOUTH -> new Vec3i[] {north, south};
            case EAST_WEST, ASCENDING_EAST, ASCENDING_WEST -> new Vec3i[] {east, west};
            case SOUTH_EAST -> new Vec3i[] {south, east};
            case SOUTH_WEST -> new Vec3i[] {south, west};
            case NORTH_WEST -> new Vec3i[] {north, west};
            case NORTH_EAST -> new Vec3i[] {north, east};
        };
    }

    /** The side a slope rises toward, or null for a level rail. */
    public static Vec3i uphill(RailShape shape) {
        return switch (shape) {
            case ASCENDING_EAST -> new Vec3i(1, 0, 0);
            case ASCENDING_WEST -> new Vec3i(-1, 0, 0);
            case ASCENDING_NORTH -> new Vec3i(0, 0, -1);
            case ASCENDING_SOUTH -> new Vec3i(0, 0, 1);
            default -> null;
        };
    }
}
