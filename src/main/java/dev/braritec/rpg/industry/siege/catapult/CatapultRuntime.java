/*
 * Runs the support catapult block: winding it step by step, handling operator actions, building
 * shots and reporting a status key. All state lives as named numbers and strings on the
 * ElectricNode, so tick, apply, step and status read and write the same fields. tick rechecks the
 * structure every 20 ticks, powers winding through ElectricService while the drive is on, and maps
 * the wind count to the block's visual phase. fire proceeds only from a "ready" status and hands
 * the built shot to CatapultCommit.launch.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.turret.TurretProjectiles;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CatapultRuntime {
    public static final String KIND = "support_catapult";
    public static final String ID = "braritec_rpg:electric_support_catapult";

    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("catapult.braritec_rpg." + key, args);
    }

    public static CatapultConfig config(ServerLevel level) {
        // Null means the config is absent or disabled, and every caller treats null as paused.
        return CatapultConfig.get(level.getServer()).filter(CatapultConfig::enabled).orElse(null);
    }

    public static int ammo(ElectricNode node) {
        // Only the first nine slots are searched, so fire never draws from later slots, even
        // though count() includes them.
        for (int i = 0; i < 9; i++) if (CatapultAmmunition.accepts(node.items.get(i))) return i;
        return -1;
    }

    public static int count(ElectricNode node) {
        return node.items.stream().filter(CatapultAmmunition::accepts).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Conditions are checked in priority order and the first failure decides the key; for example,
     * a paused node with no ammunition reports "paused", not "ammunition_missing".
     */
    public static String status(ServerLevel level, ElectricBlockEntity block) {
        ElectricNode node = block.node();
        CatapultConfig config = config(level);
        if (node == null) return "authority";
        if (config == null) return "settings_paused";
        if (block.transferring()) {
            String fault = CatapultCommit.fault(level, node.id);
            // While transferring, any commit fault is reported, falling back to "checkpoint" when
            // the fault is empty.
            return fault.isEmpty() ? "checkpoint" : fault;
        }
        if (!footprint(level, block.getBlockPos(), null) || !CatapultStructure.complete(level, block.getBlockPos())) {
            return "support_missing";
        }
        if (!node.enabled()) return "paused";
        if (level.getGameTime() < node.number("siege_wait")) return "recovering";
        if (ammo(node) < 0) return "ammunition_missing";
        if (node.number("siege_wind") >= config.windingSteps()) return "ready";
        // "drive_missing" is reported only while the drive is switched on.
        if (node.number("siege_drive") == 1 && node.string("siege_state").equals("drive_missing")) return "drive_missing";
        return "winding";
    }

    /**
     * Advances the wind by one step only when every precondition holds. Otherwise it changes
     * nothing and returns false, which is how the wind action and the drive callbacks detect
     * failure.
     */
    private static boolean step(ServerLevel level, ElectricBlockEntity block, CatapultConfig config) {
        ElectricNode node = block.node();
        if (node == null || block.transferring() || !node.enabled() || ammo(node) < 0
                || !footprint(level, block.getBlockPos(), null) || !CatapultStructure.complete(level, block.getBlockPos())
                || level.getGameTime() < node.number("siege_next") || level.getGameTime() < node.number("siege_wait")
                || node.number("siege_wind") >= config.windingSteps()) return false;
        node.number("siege_wind", node.number("siege_wind") + 1);
        node.number("siege_next", level.getGameTime() + config.stepTicks());
        node.string("siege_state", "winding");
        block.setChanged();
        // Pitch rises 0.12 per step, so the third step plays at 0.7 + 0.36 = 1.06.
        level.playSound(null, block.getBlockPos(), SoundEvents.CROSSBOW_LOADING_MIDDLE.value(), SoundSource.BLOCKS, 0.7F, 0.7F + node.number("siege_wind") * 0.12F);
        return true;
    }

    /**
     * The caller must pass the current siege_revision: a stale value returns "changed" before
     * anything is touched, and success bumps it by one so the next stale request is rejected.
     */
    public static String apply(ServerPlayer player, ElectricBlockEntity block, String action, long revision) {
        if (!CatapultAuthority.operate(player, block)) return "operator_only";
        if (!footprint(player.level(), block.getBlockPos(), player)) return "support_missing";
        ElectricNode node = block.node();
        if (node.number("siege_revision") != revision) return "changed";
        CatapultConfig config = config(player.level());
        if (config == null) return "settings_paused";
        boolean ok = true;
        switch (action) {
            case "wind" -> {
                // A failed wind returns the current status and leaves the revision unchanged.
                if (!step(player.level(), block, config)) return status(player.level(), block);
            }
            // Toggles the drive between 0 and 1.
            case "drive" -> node.number("siege_drive", node.number("siege_drive") == 0 ? 1 : 0);
            case "rotate" -> {
                // Rotation requires a fully unwound catapult. The structure is removed under the
                // old facing, the block is turned clockwise, and the structure is rebuilt.
                if (node.number("siege_wind") > 0) return "unwind_first";
                BlockState state = block.getBlockState();
                CatapultStructure.remove(player.level(), block.getBlockPos(), state.getValue(ElectricBlock.FACING));
                player.level().setBlock(block.getBlockPos(), state.setValue(ElectricBlock.FACING, state.getValue(ElectricBlock.FACING).getClockWise()), Block.UPDATE_ALL);
                CatapultStructure.assemble(player.level(), block.getBlockPos());
            }
            // Yaw offset moves in steps of 15 and is clamped to the range -30 to 30.
            case "left" -> node.number("siege_yaw", Math.max(-30, node.number("siege_yaw") - 15));
            case "right" -> node.number("siege_yaw", Math.min(30, node.number("siege_yaw") + 15));
            case "up" -> {
                // Pitch starts from -45 until aim is set. "up" makes it more negative, down to
                // -65, and "down" raises it, up to -35; for example, the first "up" stores -55.
                node.number("siege_pitch", Math.max(-65, pitch(node) - 10));
                node.number("cat_aim_set", 1);
            }
            case "down" -> {
                node.number("siege_pitch", Math.min(-35, pitch(node) + 10));
                node.number("cat_aim_set", 1);
            }
            case "colony_bread", "colony_healing", "colony_regeneration", "colony_fire_resistance" -> {
                CatapultPayload payload = CatapultPayload.from(action.substring("colony_".length()));
                // Choosing the payload already selected returns "updated" without bumping the
                // revision.
                if (CatapultPayload.selected(node) == payload) return "updated";
                node.string("cat_colony_payload", payload.id());
            }
            case "unwind" -> {
                node.number("siege_wind", 0);
                node.number("siege_drive", 0);
                node.number("requested_reserve", 0);
            }
            case "fire" -> {
                // fire bumps the revision itself, and only on a successful launch.
                return fire(player, block, config);
            }
            // An unknown action changes nothing and returns "changed".
            default -> ok = false;
        }
        if (!ok) return "changed";
        node.number("siege_revision", revision + 1);
        block.setChanged();
        return "updated";
    }

    private static long pitch(ElectricNode node) {
        // Until an aim is set, pitch is -45 whatever siege_pitch holds.
        return node.number("cat_aim_set") == 0 ? -45 : node.number("siege_pitch");
    }

    public static Vec3 direction(ElectricBlockEntity block) {
        ElectricNode node = block.node();
        // Yaw is the facing's rotation plus the stored offset; for example, a facing of 90 with
        // offset -15 aims at 75.
        float yaw = block.getBlockState().getValue(ElectricBlock.FACING).toYRot() + node.number("siege_yaw");
        return Vec3.directionFromRotation(pitch(node), yaw);
    }

    private static String fire(ServerPlayer player, ElectricBlockEntity block, CatapultConfig config) {
        ServerLevel level = player.level();
        ElectricNode node = block.node();
        String ready = status(level, block);
        // Anything but "ready" is returned as the reason the shot was refused.
        if (!ready.equals("ready")) return ready;
        // Capacity is refused when commits are not ready, the sequence has reached one billion, or
        // queued plus in-flight shots already reach activeShotsPerWorld.
        if (!CatapultCommit.ready(level.getServer()) || node.number("siege_sequence") >= 1_000_000_000L
                || CatapultCommit.queued(level) + CatapultProjectiles.count(level, false) >= config.activeShotsPerWorld()) {
            return "capacity";
        }
        Vec3 direction = direction(block);
        // The muzzle is one block above the core centre; a 1.2-long segment starting 0.6 along the
        // aim must be loaded and clear.
        Vec3 muzzle = Vec3.atCenterOf(block.getBlockPos()).add(0, 1, 0);
        Vec3 start = muzzle.add(direction.scale(0.6));
        Vec3 end = start.add(direction.scale(1.2));
        BlockPos from = BlockPos.containing(start), to = BlockPos.containing(end);
        if (!level.hasChunksAt(Math.min(from.getX(), to.getX()), Math.min(from.getY(), to.getY()),
                Math.min(from.getZ(), to.getZ()), Math.max(from.getX(), to.getX()),
                Math.max(from.getY(), to.getY()), Math.max(from.getZ(), to.getZ()))
                || !TurretProjectiles.visible(level, start, end, player)) return "muzzle_blocked";
        // The shot carries one copied item from the first ammunition slot, the next sequence
        // number, a velocity of direction times projectileSpeed and an expiry tick.
        CatapultShot shot = new CatapultShot(node.id, node.owner, player.getUUID(), UUID.randomUUID(),
                node.dimension, node.pos, node.number("siege_sequence") + 1, node.items.get(ammo(node)).copyWithCount(1),
                start, direction.scale(config.projectileSpeed()), level.getGameTime() + config.projectileTicks());
        // A failed launch returns "checkpoint" with the revision unchanged.
        if (!CatapultCommit.launch(level, node, shot, ammo(node), config)) return "checkpoint";
        node.number("siege_revision", node.number("siege_revision") + 1);
        block.setChanged();
        level.playSound(null, block.getBlockPos(), SoundEvents.CROSSBOW_QUICK_CHARGE_1.value(), SoundSource.BLOCKS, 0.8F, 0.7F);
        return "launching";
    }

    public static void tick(ServerLevel level, BlockPos position) {
        if (!(level.getBlockEntity(position) instanceof ElectricBlockEntity block) || block.node() == null || block.transferring()) return;
        ElectricNode node = block.node();
        CatapultConfig config = config(level);
        if (config == null || !ElectricService.valid(level, node)) return;
        // The structure check is limited to once every 20 ticks, and an incomplete structure is
        // reassembled.
        if (level.getGameTime() >= node.number("cat_structure_check")) {
            if (!CatapultStructure.complete(level, position)) CatapultStructure.assemble(level, position);
            node.number("cat_structure_check", level.getGameTime() + 20);
        }
        ElectricService.controlSignal(level, position);
        // When winding cannot proceed, the reserve request is cleared. Otherwise mechanical power
        // is tried first and electric power second, each running step; if neither call returns
        // true, the state becomes "drive_missing".
        if (node.number("siege_drive") != 1 || !node.enabled() || ammo(node) < 0
                || node.number("siege_wind") >= config.windingSteps() || level.getGameTime() < node.number("siege_wait")
                || level.getGameTime() < node.number("siege_next")) {
            node.number("requested_reserve", 0L);
        } else if (!ElectricService.mechanicalAction(level, position, config.driveCost(), () -> step(level, block, config))) {
            if (!ElectricService.action(level, position, config.driveCost(), () -> step(level, block, config))) {
                node.string("siege_state", "drive_missing");
            }
        }
        // Phase is wind × 3 / windingSteps, capped at 3; with 6 steps, wind 5 gives 15 / 6 = 2,
        // and only full winding reaches 3 and sets ACTIVE.
        int phase = (int) Math.min(3, node.number("siege_wind") * 3 / config.windingSteps());
        BlockState state = block.getBlockState();
        BlockState phased = state.setValue(ElectricBlock.PHASE, phase).setValue(ElectricBlock.ACTIVE, phase == 3);
        // The block and structure are updated only when the phase or ACTIVE flag actually changes.
        if (!phased.equals(state)) {
            level.setBlock(position, phased, Block.UPDATE_CLIENTS);
            CatapultStructure.assemble(level, position);
        }
        block.setChanged();
    }

    /**
     * Checks a 3×3, three-tall space around the core: every column needs a sturdy top face below
     * it, and with a player, their access too. Every cell except the core must be air, except that
     * on the bottom layer cells already belonging to this catapult's structure are allowed.
     */
    public static boolean footprint(ServerLevel level, BlockPos core, ServerPlayer player) {
        if (!level.hasChunksAt(core.offset(-1, -1, -1), core.offset(1, 2, 1))) return false;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos foot = core.offset(x, 0, z);
            if (!level.getBlockState(foot.below()).isFaceSturdy(level, foot.below(), Direction.UP)) return false;
            if (player != null && (!LivingTools.access(player, foot, true)
                    || !CreatureAccess.allows(level, foot, player.getUUID()))) return false;
            for (int y = 0; y < 3; y++) {
                if (player != null && !LivingTools.access(player, foot.above(y), true)) return false;
                if ((x != 0 || z != 0 || y != 0) && !level.getBlockState(foot.above(y)).isAir()
                        && (y != 0 || !(level.getBlockState(core).getBlock() instanceof ElectricBlock core_block)
                        || !core_block.kind.equals(KIND) || !CatapultStructure.ownCell(core,
                              level.getBlockState(core).getValue(ElectricBlock.FACING), foot, level.getBlockState(foot)))) return false;
            }
        }
        return true;
    }

    private CatapultRuntime() {}
}
