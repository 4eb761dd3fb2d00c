/*
 * Lets pistons carry the stored contents of supported block entities by snapshotting them before a
 * push and rebuilding them at the destination. The expected order is prepare for the whole pushed
 * structure, attachPayload for each moving block entity created during the push, then finish;
 * later, stageRestore and restore run for each moving block when it lands. prepare is
 * all-or-nothing and returns false before anything in the world changes. The plan and the staged
 * restore live in thread-locals, so each thread sees only its own state, and reset clears both.
 */
package dev.braritec.rpg.piston;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.mixin.CompoundContainerAccessor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;

public final class BlockEntityPistonMoveService {
    /**
     * Snapshot of one pushed block entity: where it will land, the state it had and its saved NBT.
     */
    private record Captured(BlockPos destination, BlockState state, CompoundTag payload) {}
    /**
     * Payload kept for one landing moving block, used by restore when the attachment is already
     * gone.
     */
    private record RestorePlan(Level level, PistonMovingBlockEntity moving, CompoundTag payload) {}

    /**
     * One push's snapshots keyed by source position; captured is an immutable copy, while attached
     * grows as payloads are linked to moving blocks.
     */
    private static final class MovementPlan {
        private final ServerLevel level;
        private final Map<BlockPos, Captured> captured;
        private final Set<BlockPos> attached;

        private MovementPlan(ServerLevel level, Map<BlockPos, Captured> captured, Set<BlockPos> attached) {
            this.level = level;
            this.captured = Map.copyOf(captured);
            this.attached = attached;
        }
    }

    private static final ThreadLocal<MovementPlan> ACTIVE = new ThreadLocal<>();
    private static final ThreadLocal<RestorePlan> STAGED_RESTORE = new ThreadLocal<>();

    private BlockEntityPistonMoveService() {
    }

    /**
     * prepare calls this first so a plan left over from an aborted push cannot leak into the next
     * one.
     */
    public static void reset() {
        ACTIVE.remove();
        STAGED_RESTORE.remove();
    }

    /**
     * Returns false to reject the push and true to allow it; true with nothing captured leaves no
     * active plan, so attachPayload and suppressRemovalEffects then do nothing.
     */
    public static boolean prepare(ServerLevel level, PistonStructureResolver resolver) {
        reset();
        Set<BlockPos> moving = Set.copyOf(resolver.getToPush());
        Map<BlockPos, Captured> captured = new HashMap<>();
        try {
            for (BlockPos source : moving) {
                BlockState state = level.getBlockState(source);
                // Blocks without a block entity move normally and need no snapshot.
                if (!state.hasBlockEntity()) {
                    continue;
                }
                BlockPos destination = source.relative(resolver.getPushDirection());
                // Both ends must be loaded, or the whole push is refused.
                if (!level.isLoaded(source) || !level.isLoaded(destination)) {
                    return false;
                }
                BlockEntity blockEntity = level.getBlockEntity(source);
                // Any failed check refuses the push: unsupported block or entity, a container some
                // player has open, a powered dispenser or crafter, or half of a double chest whose
                // other half is not moving.
                if (blockEntity == null
                        || !MovableBlockEntityCatalog.isPotentiallyMovable(state)
                        || !MovableBlockEntityCatalog.supports(blockEntity)
                        || isOpen(level, blockEntity)
                        || !safeTriggerState(level, source, state)
                        || !completeDoubleChest(moving, source, state)) {
                    return false;
                }
                CompoundTag payload = blockEntity.saveWithFullMetadata(level.registryAccess());
                // A trial load of a copy at the destination proves the payload rebuilds into an
                // entity valid for this state; the probe is discarded and a separate copy is
                // stored, so the trial cannot alter what is carried.
                BlockEntity probe = BlockEntity.loadStatic(destination, state, payload.copy(), level.registryAccess());
                if (probe == null || !probe.isValidBlockState(state)) {
                    return false;
                }
                captured.put(source.immutable(), new Captured(destination.immutable(), state, payload.copy()));
            }
        } catch (RuntimeException exception) {
            BraritecRpgMod.LOGGER.error(
                    "Se rechazo una transaccion de piston antes de modificar el mundo.",
                    exception);
            return false;
        }
        if (!captured.isEmpty()) {
            ACTIVE.set(new MovementPlan(level, captured, new HashSet<>()));
        }
        return true;
    }

    public static void attachPayload(Level level, BlockEntity candidate) {
        MovementPlan plan = ACTIVE.get();
        // Ignored unless a plan exists for this level and the candidate is a moving block rather
        // than the piston head.
        if (plan == null
                || plan.level != level
                || !(candidate instanceof PistonMovingBlockEntity moving)
                || moving.isSourcePiston()) {
            return;
        }
        // The source is one step back along the push, e.g. a moving block at (5, 64, 0) pushed
        // east came from (4, 64, 0).
        BlockPos source = moving.getBlockPos().relative(moving.getPushDirection().getOpposite());
        Captured captured = plan.captured.get(source);
        // The snapshot is used only if its destination and block type match this moving block, so
        // an unrelated moving block never receives it.
        if (captured == null
                || !captured.destination.equals(moving.getBlockPos())
                || captured.state.getBlock() != moving.getMovedState().getBlock()) {
            return;
        }
        // The captured payload object itself is attached, not a copy.
        MovingBlockEntityAttachments.set(moving, captured.payload);
        plan.attached.add(source);
    }

    /**
     * When the push happened and some payloads are unattached, retries each against the block
     * entity at its destination, then logs if the counts still differ. The active plan is always
     * removed; the staged restore is untouched.
     */
    public static void finish(boolean moved) {
        MovementPlan plan = ACTIVE.get();
        if (moved && plan != null && plan.attached.size() != plan.captured.size()) {
            for (Map.Entry<BlockPos, Captured> entry : plan.captured.entrySet()) {
                if (plan.attached.contains(entry.getKey())) {
                    continue;
                }
                BlockEntity candidate = plan.level.getBlockEntity(entry.getValue().destination);
                if (candidate != null) {
                    attachPayload(plan.level, candidate);
                }
            }
            if (plan.attached.size() != plan.captured.size()) {
                BraritecRpgMod.LOGGER.error(
                        "Movimiento de entidades de bloque incompleto: {}/{} payloads unidos.",
                        plan.attached.size(), plan.captured.size());
            }
        }
        ACTIVE.remove();
    }

    public static boolean suppressRemovalEffects(BlockEntity blockEntity, BlockPos pos) {
        MovementPlan plan = ACTIVE.get();
        // True only while a plan is active for the same level and pos is a captured source; false
        // after finish or for any other position.
        return plan != null && plan.level == blockEntity.getLevel() && plan.captured.containsKey(pos);
    }
    public static void stageRestore(Level level, PistonMovingBlockEntity moving) {
        // Replaces any earlier staged plan; only server-side, non-head moving blocks that still
        // carry a payload are staged.
        STAGED_RESTORE.remove();
        if (!(level instanceof ServerLevel) || moving.isSourcePiston()) {
            return;
        }
        CompoundTag payload = MovingBlockEntityAttachments.get(moving);
        if (payload != null) {
            STAGED_RESTORE.set(new RestorePlan(level, moving, payload));
        }
    }

    /**
     * Rebuilds the carried block entity at the landing position, replacing the entity that block
     * placement left there.
     */
    public static void restore(Level level, PistonMovingBlockEntity moving) {
        if (!(level instanceof ServerLevel serverLevel) || moving.isSourcePiston()) {
            return;
        }
        RestorePlan staged = STAGED_RESTORE.get();
        BlockPos destination = moving.getBlockPos();
        BlockState state = level.getBlockState(destination);
        // If the landing block is no longer the moved block type, nothing is restored.
        if (state.getBlock() != moving.getMovedState().getBlock()) {
            return;
        }
        try {
            CompoundTag payload = MovingBlockEntityAttachments.get(moving);
            // The attachment is preferred; the staged copy is used only when it belongs to this
            // exact moving block in this level.
            if (payload == null && staged != null && staged.level == level && staged.moving == moving) {
                payload = staged.payload.copy();
            }
            if (payload == null) {
                return;
            }
            BlockEntity restored = BlockEntity.loadStatic(
                    destination, state, payload, serverLevel.registryAccess());
            // On a failed rebuild the attachment is kept and the existing entity stays.
            if (restored == null || !restored.isValidBlockState(state)) {
                BraritecRpgMod.LOGGER.error(
                        "No se pudo reconstruir la entidad movida en {}.", destination);
                return;
            }
            // The attachment is cleared before the swap so the payload is applied once; the old
            // entity is removed, the rebuilt one set and marked changed, and clients and neighbors
            // are notified.
            MovingBlockEntityAttachments.clear(moving);
            serverLevel.removeBlockEntity(destination);
            serverLevel.setBlockEntity(restored);
            restored.setChanged();
            serverLevel.sendBlockUpdated(destination, state, state, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
        } catch (RuntimeException exception) {
            BraritecRpgMod.LOGGER.error(
                    "Fallo restaurando entidad de bloque movida en {}.", moving.getBlockPos(), exception);
        } finally {
            // A staged plan is cleared only when it was for this moving block, so one staged for
            // another is kept.
            if (staged != null && staged.level == level && staged.moving == moving) {
                STAGED_RESTORE.remove();
            }
        }
    }

    static boolean completeDoubleChest(Set<BlockPos> moving, BlockPos source, BlockState state) {
        // Single chests and other blocks pass; a double-chest half passes only when its connected
        // half is also being pushed.
        if (!(state.getBlock() instanceof ChestBlock)
                || state.getValue(ChestBlock.TYPE) == ChestType.SINGLE) {
            return true;
        }
        return moving.contains(ChestBlock.getConnectedBlockPos(source, state));
    }

    private static boolean safeTriggerState(ServerLevel level, BlockPos pos, BlockState state) {
        // Dispensers and crafters are refused while they receive a redstone signal; every other
        // block passes.
        return (!(state.getBlock() instanceof DispenserBlock)
                && !(state.getBlock() instanceof CrafterBlock))
                || !level.hasNeighborSignal(pos);
    }

    private static boolean isOpen(ServerLevel level, BlockEntity target) {
        // Scans only the open menus of players in this level; any slot backed by the target,
        // directly or inside a compound container, counts as open.
        for (ServerPlayer player : level.players()) {
            for (Slot slot : player.containerMenu.slots) {
                if (contains(slot.container, target)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(Container container, BlockEntity target) {
        // Identity comparison; a player's own Inventory is never the target, and a
        // CompoundContainer, such as a double chest's combined view, is searched through both
        // halves via the accessor.
        if (container == target) {
            return true;
        }
        if (container instanceof Inventory) {
            return false;
        }
        if (container instanceof CompoundContainer compound) {
            var accessor = (CompoundContainerAccessor) compound;
            return contains(accessor.braritec$getContainer1(), target)
                    || contains(accessor.braritec$getContainer2(), target);
        }
        return false;
    }
}
