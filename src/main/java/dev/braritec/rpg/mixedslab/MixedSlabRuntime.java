/*
 * Holds the logic behind mixed slabs: when placing a slab onto a slab of another material should
 * merge them, which half a player is looking at, and what remains when one half is broken. Mining
 * is tracked per player: start records position, state and chosen half, and changed and
 * miningFirst tie later progress and the final removal to that choice. Permission combines vanilla
 * checks with a Platform rule installed through configure.
 */
package dev.braritec.rpg.mixedslab;

import dev.braritec.rpg.mixedslab.mixin.PlacementHitAccess;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class MixedSlabRuntime {
    public interface Platform {
        boolean allowed(ServerPlayer player, BlockPos pos);
    }

    /**
     * A player's mining target: position, the state seen when mining began, and whether the
     * negative-side half was chosen.
     */
    private record Target(BlockPos pos, BlockState state, boolean first) {
    }

    /**
     * Until configure runs, every server-side player is refused.
     */
    private static Platform platform = (player, pos) -> false;
    /**
     * Weak keys let entries for players no longer referenced be dropped; the wrapper synchronizes
     * each single call.
     */
    private static final Map<Player, Target> MINING = Collections.synchronizedMap(new WeakHashMap<>());

    private MixedSlabRuntime() {
    }

    public static void configure(Platform value) {
        platform = Objects.requireNonNull(value);
    }

    public static boolean allowed(Player player, BlockPos pos) {
        // Every player needs build rights, must not be a spectator and must be within reach plus
        // one block; only server players also face level.mayInteract and the Platform rule.
        return player != null && player.mayBuild() && !player.isSpectator()
                && player.isWithinBlockInteractionRange(pos, 1.0)
                && (!(player instanceof ServerPlayer serverPlayer)
                        || serverPlayer.level().mayInteract(serverPlayer, pos) && platform.allowed(serverPlayer, pos));
    }

    public static MixedSlabBlock block() {
        return (MixedSlabBlock) BuiltInRegistries.BLOCK.getValue(
                Identifier.fromNamespaceAndPath("braritec_rpg", "mixed_slab"));
    }

    /**
     * Yields the material of a plain slab, or of a braritec_rpg vertical_ block with a
     * horizontal facing whose remaining name is a constant, else null; vertical_oak_slab gives
     * OAK_SLAB.
     */
    public static SlabMaterial source(BlockState state) {
        if (state.getBlock() instanceof SlabBlock)
            return SlabMaterial.of(state.getBlock());
        Identifier id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (!id.getNamespace().equals("braritec_rpg") || !id.getPath().startsWith("vertical_")
                || !state.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            return null;
        try {
            // Strip the "vertical_" prefix to get the material name.
            return SlabMaterial.valueOf(id.getPath().substring(9).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static Direction occupied(BlockState state) {
        if (state.getBlock() instanceof SlabBlock) {
            SlabType type = state.getValue(SlabBlock.TYPE);
            // A double slab gives null, so it can never be merged.
            return type == SlabType.BOTTOM ? Direction.DOWN : type == SlabType.TOP ? Direction.UP : null;
        }
        return source(state) == null ? null : state.getValue(BlockStateProperties.HORIZONTAL_FACING);
    }

    public static boolean canMerge(BlockState current, BlockPlaceContext context) {
        SlabMaterial existing = source(current);
        Direction side = occupied(current);
        ItemStack stack = context.getItemInHand();
        if (existing == null || side == null || !(stack.getItem() instanceof BlockItem item))
            return false;
        SlabMaterial placed = SlabMaterial.of(item.getBlock());
        // The placed slab must differ from the existing one, the click must land on the half's
        // open face (a bottom slab clicked on its top face), the stack must match a fresh one of
        // the same item, and the player must be allowed at the hit block.
        return placed != null && existing != placed
                && context.getClickedFace() == side.getOpposite()
                && ItemStack.isSameItemSameComponents(stack, new ItemStack(item))
                && allowed(context.getPlayer(), ((PlacementHitAccess) context).forest$hit().getBlockPos());
    }

    public static BlockState placement(BlockPlaceContext context) {
        // Proceeds only when the placement position is the clicked block itself, not the
        // neighbouring space.
        if (!context.getClickedPos().equals(((PlacementHitAccess) context).forest$hit().getBlockPos()))
            return null;
        BlockState current = context.getLevel().getBlockState(context.getClickedPos());
        if (!canMerge(current, context))
            return null;
        SlabMaterial existing = source(current);
        SlabMaterial placed = SlabMaterial.of(((BlockItem) context.getItemInHand().getItem()).getBlock());
        Direction side = occupied(current);
        // The existing slab's side sets the order: an oak bottom slab (DOWN, negative) with stone
        // placed on it gives AXIS Y, FIRST oak, SECOND stone, while an oak top slab gives FIRST
        // stone, SECOND oak.
        boolean first = side.getAxisDirection() == Direction.AxisDirection.NEGATIVE;
        return block().defaultBlockState().setValue(MixedSlabBlock.AXIS, side.getAxis())
                .setValue(MixedSlabBlock.FIRST, first ? existing : placed)
                .setValue(MixedSlabBlock.SECOND, first ? placed : existing);
    }

    public static BlockState half(BlockState state, boolean first) {
        // Rebuilds one half as a standalone, unwaterlogged block; on Y that is a bottom or top
        // slab.
        SlabBlock slab = state.getValue(first ? MixedSlabBlock.FIRST : MixedSlabBlock.SECOND).slab();
        Direction.Axis axis = state.getValue(MixedSlabBlock.AXIS);
        if (axis == Direction.Axis.Y) {
            return slab.defaultBlockState().setValue(SlabBlock.TYPE, first ? SlabType.BOTTOM : SlabType.TOP)
                    .setValue(SlabBlock.WATERLOGGED, false);
        }
        // On X or Z it is the braritec_rpg vertical_ block facing the half's side, so FIRST on
        // axis Z faces NORTH.
        Identifier id = BuiltInRegistries.BLOCK.getKey(slab);
        Block vertical = BuiltInRegistries.BLOCK.getValue(
                Identifier.fromNamespaceAndPath("braritec_rpg", "vertical_" + id.getPath()));
        return vertical.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING,
                        Direction.fromAxisAndDirection(axis, first ? Direction.AxisDirection.NEGATIVE
                                : Direction.AxisDirection.POSITIVE))
                .setValue(BlockStateProperties.WATERLOGGED, false);
    }

    public static BlockState materialState(BlockState state, boolean first) {
        return state.getValue(first ? MixedSlabBlock.FIRST : MixedSlabBlock.SECOND).slab().defaultBlockState();
    }

    public static boolean correctTools(BlockState state, ItemStack tool) {
        if (state.getBlock() instanceof MixedSlabBlock) {
            return correctTools(materialState(state, true), tool) && correctTools(materialState(state, false), tool);
        }
        return !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
    }

    public static boolean selected(BlockState state, BlockPos pos, Player player) {
        Vec3 eye = player.getEyePosition();
        // Casts the view ray one block past reach; if it misses the block's box, the eye position
        // itself is used.
        Vec3 ray = player.getViewVector(1.0F).scale(player.blockInteractionRange() + 1.0);
        Vec3 hit = new AABB(pos).clip(eye, eye.add(ray)).orElse(eye);
        // Converts the hit to block-local coordinates, so a hit at y 64.3 on a block at y 64 gives
        // 0.3.
        return firstAt(state.getValue(MixedSlabBlock.AXIS), hit.x - pos.getX(), hit.y - pos.getY(), hit.z - pos.getZ());
    }

    public static boolean firstAt(Direction.Axis axis, double x, double y, double z) {
        // Picks the coordinate along the axis; below 0.5 is the FIRST half, so 0.3 on Y is the
        // bottom, and exactly 0.5 counts as SECOND.
        return axis.choose(x, y, z) < 0.5;
    }

    private static final class HalfShapes {
        /**
         * Indexed by axis ordinal X, Y, Z, then FIRST at 0 and SECOND at 1; bounds are in
         * sixteenths, so 8 is the middle.
         */
        static final VoxelShape[][] VALUES = {
                {Block.box(0.0, 0.0, 0.0, 8.0, 16.0, 16.0), Block.box(8.0, 0.0, 0.0, 16.0, 16.0, 16.0)},
                {Block.box(0.0, 0.0, 0.0, 16.0, 8.0, 16.0), Block.box(0.0, 8.0, 0.0, 16.0, 16.0, 16.0)},
                {Block.box(0.0, 0.0, 0.0, 16.0, 16.0, 8.0), Block.box(0.0, 0.0, 8.0, 16.0, 16.0, 16.0)}
        };
    }

    public static VoxelShape halfShape(Direction.Axis axis, boolean first) {
        return HalfShapes.VALUES[axis.ordinal()][first ? 0 : 1];
    }

    public static void start(Player player, BlockPos pos) {
        BlockState state = player.level().getBlockState(pos);
        if (state.getBlock() instanceof MixedSlabBlock) {
            // Stores an immutable position because the caller's may be mutable; starting on any
            // other block clears the entry.
            MINING.put(player, new Target(pos.immutable(), state, selected(state, pos, player)));
        } else {
            MINING.remove(player);
        }
    }

    public static void stop(Player player) {
        MINING.remove(player);
    }

    public static boolean changed(Player player, BlockPos pos) {
        Target target = MINING.get(player);
        BlockState state = player.level().getBlockState(pos);
        // Identity comparison works because block states are shared instances; true means the
        // block changed or the view moved to the other half.
        return target != null && target.pos.equals(pos)
                && (state != target.state || selected(target.state, pos, player) != target.first);
    }

    public static boolean miningAllowed(Player player, BlockPos pos, BlockState state) {
        if (changed(player, pos))
            return false;
        if (!(state.getBlock() instanceof MixedSlabBlock))
            return true;
        if (!allowed(player, pos) || changed(player, pos))
            return false;
        Target target = MINING.get(player);
        // Starts tracking on the first mining call at this position, so later checks compare
        // against the half chosen now.
        if (target == null || !target.pos.equals(pos))
            start(player, pos);
        return true;
    }

    public static boolean miningFirst(Player player, BlockPos pos, BlockState state) {
        Target target = MINING.get(player);
        // Uses the stored choice while the block is unchanged, otherwise the half currently looked
        // at.
        return target != null && target.pos.equals(pos) && target.state == state ? target.first
                : selected(state, pos, player);
    }

    public static BlockState miningState(BlockState state, Player player, BlockPos pos) {
        return state.getBlock() instanceof MixedSlabBlock
                ? materialState(state, miningFirst(player, pos, state))
                : state;
    }

    public static boolean removeHalf(Level level, BlockPos pos, Player player, int flags) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof MixedSlabBlock) || !miningAllowed(player, pos, state))
            return false;
        // Replaces the block with the half not being mined, so breaking FIRST of oak under stone
        // on Y leaves a stone top slab.
        return level.setBlock(pos, half(state, !miningFirst(player, pos, state)), flags);
    }

    public static BlockState transform(BlockState state, Direction newNegative) {
        // newNegative is where the old negative side now points; if it is a positive direction the
        // materials swap so FIRST stays on the negative side.
        boolean swap = newNegative.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        return state.setValue(MixedSlabBlock.AXIS, newNegative.getAxis())
                .setValue(MixedSlabBlock.FIRST, state.getValue(swap ? MixedSlabBlock.SECOND : MixedSlabBlock.FIRST))
                .setValue(MixedSlabBlock.SECOND, state.getValue(swap ? MixedSlabBlock.FIRST : MixedSlabBlock.SECOND));
    }
}
