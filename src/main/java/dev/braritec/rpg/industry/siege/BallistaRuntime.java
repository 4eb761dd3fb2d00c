/*
 * Runs a ballista device whose state lives in an ElectricNode's numeric and string slots: winding
 * progress, cooldowns, drive toggle, aim offsets, revision and shot sequence. The block state
 * mirrors wind progress. Players act through apply, which checks operator authority and a revision
 * number so stale requests are refused. tick spends mechanical or electric power to wind step by
 * step while the drive is on. fire builds a BallistaShot and hands it, with the ammo slot, to
 * BallistaCommit.launch; in flight, BallistaProjectiles checks the arrow against these same node
 * counters.
 */
package dev.braritec.rpg.industry.siege;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * <p><strong>Runtime</strong></p>
 *
 * <p>Main control block for the mooring ballista</p>
 * <p>handles power, winding logic, aiming, and</p>
 * <p>firing.</p>
 */
public final class BallistaRuntime {
    public static final String KIND = "mooring_ballista";
    public static final String ID = "braritec_rpg:electric_" + KIND;

    /**
     * Every message key is prefixed with ballista.braritec_rpg.
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("ballista.braritec_rpg." + key, args);
    }

    /**
     * Returns null when settings are missing or disabled, and every caller treats null as paused.
     */
    public static BallistaConfig config(ServerLevel level) {
        return BallistaConfig.get(level.getServer()).filter(BallistaConfig::enabled).orElse(null);
    }

    /**
     * Returns the first slot from 0 to 8 holding accepted ammunition, or -1 if none does. Only
     * those nine slots are scanned, while count sums every slot.
     */
    public static int ammo(ElectricNode node) {
        for (int i = 0; i < 9; i++) {
            if (BallistaAmmunition.accepts(node.items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    public static int count(ElectricNode node) {
        return node.items.stream()
                .filter(BallistaAmmunition::accepts)
                .mapToInt(stack -> stack.getCount())
                .sum();
    }

    /**
     * The first failing check decides the result, so order matters: missing node, paused settings,
     * transfer, weak support below, disabled node, recovery wait, no ammunition. After those, a
     * full wind gives ready. drive_missing is shown only when the drive is on and tick recorded a
     * power failure; anything else is winding.
     */
    public static String status(ServerLevel level, ElectricBlockEntity blockEntity) {
        ElectricNode node = blockEntity.node();
        BallistaConfig cfg = config(level);
        if (node == null) {
            return "authority";
        }
        if (cfg == null) {
            return "settings_paused";
        }
        if (blockEntity.transferring()) {
            return "checkpoint";
        }
        if (!level.getBlockState(blockEntity.getBlockPos().below())
                .isFaceSturdy(level, blockEntity.getBlockPos().below(), Direction.UP)) {
            return "support_missing";
        }
        if (!node.enabled()) {
            return "paused";
        }
        if (level.getGameTime() < node.number("siege_wait")) {
            return "recovering";
        }
        if (ammo(node) < 0) {
            return "ammunition_missing";
        }
        return node.number("siege_wind") >= cfg.windingSteps() ? "ready"
                : node.number("siege_drive") == 1L
                && node.string("siege_state").equals("drive_missing")
                ? "drive_missing" : "winding";
    }

    /**
     * Performs one winding step under the same guards as status, plus the siege_next cooldown and
     * a not-yet-full wind. It schedules the next step stepTicks ahead. The sound's pitch rises by
     * 0.12 per step, so step 1 plays at 0.82 and step 5 at 1.3. Writing "winding" clears a
     * recorded drive_missing state.
     */
    private static boolean step(ServerLevel level, ElectricBlockEntity blockEntity, BallistaConfig cfg) {
        ElectricNode node = blockEntity.node();
        if (node == null || blockEntity.transferring() || !node.enabled()
                || ammo(node) < 0
                || !level.getBlockState(blockEntity.getBlockPos().below())
                .isFaceSturdy(level, blockEntity.getBlockPos().below(), Direction.UP)
                || level.getGameTime() < node.number("siege_next")
                || level.getGameTime() < node.number("siege_wait")
                || node.number("siege_wind") >= cfg.windingSteps()) {
            return false;
        }
        node.number("siege_wind", node.number("siege_wind") + 1L);
        node.number("siege_next", level.getGameTime() + cfg.stepTicks());
        node.string("siege_state", "winding");
        blockEntity.setChanged();
        level.playSound(null, blockEntity.getBlockPos(),
                SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.BLOCKS,
                0.7F, 0.7F + node.number("siege_wind") * 0.12F);
        return true;
    }

    /**
     * The caller passes the revision it last saw. A mismatch, or an unknown action, returns
     * changed. A successful action stores revision + 1 and returns updated. A failed wind returns
     * the current status without bumping, and fire returns its own result.
     */
    public static String apply(ServerPlayer player, ElectricBlockEntity blockEntity,
            String action, long revision) {
        if (!BallistaAuthority.operate(player, blockEntity)) {
            return "operator_only";
        }
        ElectricNode node = blockEntity.node();
        if (node.number("siege_revision") != revision) {
            return "changed";
        }
        BallistaConfig cfg = config(player.level());
        if (cfg == null) {
            return "settings_paused";
        }
        boolean changed = true;
        switch (action) {
            case "wind" -> {
                if (!step(player.level(), blockEntity, cfg)) {
                    return status(player.level(), blockEntity);
                }
            }
            // Toggles the powered drive between 0 and 1. tick does the actual winding.
            case "drive" -> node.number("siege_drive",
                    node.number("siege_drive") == 0L ? 1L : 0L);
            // Rotating is refused while any wind is stored. UPDATE_ALL updates neighbors and clients.
            case "rotate" -> {
                if (node.number("siege_wind") > 0L) {
                    return "unwind_first";
                }
                BlockState state = blockEntity.getBlockState();
                player.level().setBlock(blockEntity.getBlockPos(),
                        state.setValue(ElectricBlock.FACING,
                                state.getValue(ElectricBlock.FACING).getClockWise()), Block.UPDATE_ALL);
            }
            // Yaw moves in 15-degree steps, clamped to -30..30. Pitch goes from -30 (up) to 15
            // (down), since negative pitch aims upward.
            case "left" -> node.number("siege_yaw",
                    Math.max(-30L, node.number("siege_yaw") - 15L));
            case "right" -> node.number("siege_yaw",
                    Math.min(30L, node.number("siege_yaw") + 15L));
            case "up" -> node.number("siege_pitch",
                    Math.max(-30L, node.number("siege_pitch") - 15L));
            case "down" -> node.number("siege_pitch",
                    Math.min(15L, node.number("siege_pitch") + 15L));
            // Releases the wind and the drive and clears any reserve request. siege_next and
            // siege_wait are left as they are.
            case "unwind" -> {
                node.number("siege_wind", 0L);
                node.number("siege_drive", 0L);
                node.number("requested_reserve", 0L);
            }
            case "fire" -> {
                return fire(player, blockEntity, cfg);
            }
            default -> {
                changed = false;
            }
        }
        if (!changed) {
            return "changed";
        }
        node.number("siege_revision", revision + 1L);
        blockEntity.setChanged();
        return "updated";
    }

    /**
     * Yaw is the facing's rotation plus the stored offset, and pitch comes straight from the node,
     * giving a unit vector. Example: a south-facing block (0°) with yaw 15 and pitch -15 aims 15
     * degrees to the side and 15 degrees up.
     */
    public static Vec3 direction(ElectricBlockEntity blockEntity) {
        ElectricNode node = blockEntity.node();
        float yaw = blockEntity.getBlockState().getValue(ElectricBlock.FACING).toYRot()
                + node.number("siege_yaw");
        return Vec3.directionFromRotation(node.number("siege_pitch"), yaw);
    }

    /**
     * Requires status ready. The sequence limit matches BallistaShot's cap of 1,000,000,000, and
     * the active-arrow count must be under the per-world limit.
     */
    private static String fire(ServerPlayer player, ElectricBlockEntity blockEntity, BallistaConfig cfg) {
        ServerLevel level = player.level();
        ElectricNode node = blockEntity.node();
        String state = status(level, blockEntity);
        if (!state.equals("ready")) {
            return state;
        }
        if (!BallistaCommit.ready(level.getServer())
                || node.number("siege_sequence") >= 1_000_000_000L
                || BallistaProjectiles.count(level, false) >= cfg.activeShotsPerWorld()) {
            return "capacity";
        }
        Vec3 dir = direction(blockEntity);
        Vec3 center = Vec3.atCenterOf(blockEntity.getBlockPos()).add(0.0, 0.35, 0.0);
        // The muzzle is 0.85 blocks along the aim from a point 0.35 above the block center. The
        // first minimumRange blocks of the path must be loaded and unobstructed.
        Vec3 start = center.add(dir.scale(0.85)); //Check clearance of the projectile path
        Vec3 end = start.add(dir.scale(cfg.minimumRange()));
        BlockPos from = BlockPos.containing(start);
        BlockPos to = BlockPos.containing(end);
        if (!level.hasChunksAt(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()),
                Math.min(from.getZ(), to.getZ()), Math.max(from.getX(), to.getX()),
                Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ()))
                || !BallistaProjectiles.visible(level, start, end, player)) {
            return "muzzle_blocked";
        }
        // The new shot takes the next sequence number and one copied ammunition item. Its velocity
        // is the aim scaled by projectileSpeed, and it expires projectileTicks from now. The
        // record constructor throws if projectileSpeed is outside roughly 0.1 to 2.6.
        BallistaShot shot = new BallistaShot(node.id, node.owner, player.getUUID(), UUID.randomUUID(),
                node.dimension, node.pos, node.number("siege_sequence") + 1L,
                node.items.get(ammo(node)).copyWithCount(1), start,
                dir.scale(cfg.projectileSpeed()), level.getGameTime() + cfg.projectileTicks());
        if (!BallistaCommit.launch(level, node, shot, ammo(node), cfg)) {
            return "checkpoint";
        }
        // The revision is bumped only after a successful launch, so outdated control requests are
        // refused.
        node.number("siege_revision", node.number("siege_revision") + 1L);
        blockEntity.setChanged();
        level.playSound(null, blockEntity.getBlockPos(),
                SoundEvents.CROSSBOW_QUICK_CHARGE_1.value(), SoundSource.BLOCKS,
                0.8F, 0.7F);
        return "launching";
    }

    /**
     * Skips blocks with no node, blocks mid-transfer, paused settings and nodes ElectricService
     * rejects.
     */
    public static void tick(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof ElectricBlockEntity blockEntity)
                || blockEntity.node() == null || blockEntity.transferring()) {
            return;
        }
        ElectricNode node = blockEntity.node();
        BallistaConfig cfg = config(level);
        if (cfg == null || !ElectricService.valid(level, node)) {
            return;
        }
        ElectricService.controlSignal(level, pos);
        if (node.number("siege_drive") == 1L && node.enabled()
                && ammo(node) >= 0
                && node.number("siege_wind") < cfg.windingSteps()
                && level.getGameTime() >= node.number("siege_wait")
                && level.getGameTime() >= node.number("siege_next")) {
            // Mechanical power is tried first and electric power second, each running step as its
            // action. If neither succeeds, drive_missing is recorded for status.
            if (!ElectricService.mechanicalAction(level, pos, cfg.driveCost(), () -> step(level, blockEntity, cfg))
                    && !ElectricService.action(level, pos, cfg.driveCost(), () -> step(level, blockEntity, cfg))) {
                node.string("siege_state", "drive_missing");
            }
        } else {
            //Clear any pending reserve request while the drive is not winding
            node.number("requested_reserve", 0L);
        }
        // Phase is wind × 3 / windingSteps, capped at 3. With 5 steps, winds 0 to 5 give phases 0,
        // 0, 1, 1, 2 and 3, and the block shows ACTIVE only at full wind. UPDATE_CLIENTS sends the change
        // to clients without updating neighbors.
        int phase = (int) Math.min(3L, node.number("siege_wind") * 3L / cfg.windingSteps());
        BlockState state = blockEntity.getBlockState();
        BlockState next = state.setValue(ElectricBlock.PHASE, phase)
                .setValue(ElectricBlock.ACTIVE, phase == 3);
        if (!next.equals(state)) {
            level.setBlock(pos, next, Block.UPDATE_CLIENTS);
        }
        blockEntity.setChanged();
    }

    private BallistaRuntime() {
    }
}
