/*
 * Turns a use on a meteorite core block in the End into a meteor boss encounter. On the server it
 * checks cooldown, reach and core permission, then looks for a two-block air gap above the core.
 * It gathers nearby survival players as participants and spawns the boss through
 * EndChallengeRuntime, and only then turns the core into crying obsidian. If that block change
 * fails, the encounter and boss are undone. Success uses up one key outside creative and starts a
 * 100-tick cooldown.
 */
package dev.braritec.rpg.endgame;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class EndMeteorKeyItem extends Item {
    private final Supplier<EndgameRuntime> runtime;

    public EndMeteorKeyItem(Properties properties, Supplier<EndgameRuntime> runtime) {
        super(properties);
        this.runtime = runtime;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // The client always reports success and leaves every decision to the server.
        if (context.getLevel().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Any other block returns PASS, so normal use handling continues.
        if (!(context.getLevel() instanceof ServerLevel level)
                || !(context.getPlayer() instanceof ServerPlayer player)
                || !level.getBlockState(context.getClickedPos()).is(EndContent.block("meteorite_core"))) {
            return InteractionResult.PASS;
        }
        if (!Level.END.equals(level.dimension())) {
            return fail(player, "wrong_dimension");
        }
        EndgameRuntime engine = runtime.get();
        BlockPos core = context.getClickedPos();
        // Cooldown, reach with no extra margin, and permission failures return FAIL without a
        // message.
        if (player.getCooldowns().isOnCooldown(context.getItemInHand())
                || !player.isWithinBlockInteractionRange(core, 0.0)
                || !EndPlacementSafety.writable(level, core, pos -> engine.platform().canUseCore(player, pos))) {
            return InteractionResult.FAIL;
        }
        // Find the first two-block air gap above the core for the boss.
        BlockPos spawn = null;
        // Checks offsets 1 to 8 and stops at the first unloaded or out-of-height candidate; e.g. a
        // core at y 50 with stone at 51 and air at 52 and 53 spawns at 52.
        for (int offset = 1; offset <= 8; offset++) {
            BlockPos candidate = core.above(offset);
            if (level.isLoaded(candidate) && level.isInsideBuildHeight(candidate.above())
                    && level.getBlockState(candidate).isAir()
                    && level.getBlockState(candidate.above()).isAir()) {
                spawn = candidate;
                break;
            }
            if (!level.isLoaded(candidate) || !level.isInsideBuildHeight(candidate.above())) {
                break;
            }
        }
        if (spawn == null) {
            return fail(player, "blocked");
        }
        // Mixing in the core position and game time gives each awakening its own seed.
        long seed = level.getSeed() ^ core.asLong() ^ level.getGameTime();
        // Living, non-spectator survival players within 64 blocks of the core take part.
        List<UUID> participants = level.players().stream()
                .filter(candidate -> candidate.isAlive() && !candidate.isSpectator() && !candidate.isCreative()
                        && candidate.distanceToSqr(core.getX() + 0.5, core.getY() + 0.5, core.getZ() + 0.5) <= 64D * 64D)
                .map(Entity::getUUID)
                .toList();
        Mob boss = EndChallengeRuntime.spawnMeteorBoss(engine, level, spawn, participants, seed);
        if (boss == null) {
            return fail(player, "failed");
        }
        // The core changes only after the boss exists; if the block cannot be set, the encounter
        // is cancelled and the boss discarded, so the use leaves no boss behind.
        if (!level.setBlock(core, Blocks.CRYING_OBSIDIAN.defaultBlockState(), Block.UPDATE_ALL)) {
            EndEncounterState.get(level.getServer()).cancel(boss.getUUID());
            boss.discard();
            return fail(player, "failed");
        }
        if (!player.isCreative()) {
            context.getItemInHand().shrink(1);
        }
        // The cooldown is keyed to this item's default stack and lasts 100 ticks.
        player.getCooldowns().addCooldown(getDefaultInstance(), 100);
        player.sendSystemMessage(Component.translatable("mineral.braritec_rpg.meteor_key.awakened"));
        return InteractionResult.SUCCESS_SERVER;
    }

    private static InteractionResult fail(ServerPlayer player, String reason) {
        // Passing true shows the message in the action bar; the reason completes the translation
        // key.
        player.sendSystemMessage(Component.translatable("mineral.braritec_rpg.meteor_key." + reason), true);
        return InteractionResult.FAIL;
    }
}
