/*
 * Runs the Nether campaign on the server by reading and rewriting each player's progression
 * attachment. A periodic tick job handles players who are in the Nether: it wakes the campaign,
 * records biomes, remembers safe footing and may pull a MASTERED player out of lava using the
 * charm. Conquests arrive through rewardChallenge, and a Wither killed in the Nether tries to
 * master the campaign. Each step compares the record before and after an update, so messages,
 * rewards and help milestones fire only on the first transition.
 */
package dev.braritec.rpg.nether;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.spawn.SpawnDirectorService;

import java.util.Locale;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class NetherCampaignService {
    /**
     * This is 1200 ticks, one minute at the standard 20 ticks per second, and it is added to the
     * game time when a rescue happens.
     */
    private static final long RESCUE_COOLDOWN_TICKS = 20 * 60;

    /**
     * Guards initialize so that the death listener, the command and the tick job are each
     * registered only once.
     */
    private static boolean initialized;

    private NetherCampaignService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
            // Mobs or damage sources excluded from progress never count toward mastery.
            if (CreativeMobContexts.progressExcluded(dead) || CreativeMobContexts.progressExcluded(source)) {
                return;
            }

            // Only a Wither that dies in a server-side Nether level goes any further.
            if (dead.getType() != EntityTypes.WITHER
                    || !(dead.level() instanceof ServerLevel level
                    && Level.NETHER.equals(level.dimension()))) {
                return;
            }

            // Mastery goes to whoever the game credits with the kill; a non-player killer, or no
            // killer, changes nothing.
            final LivingEntity killCredit = dead.getKillCredit();
            if (killCredit instanceof ServerPlayer player) {
                master(player);
            }
        });

        // /rpgnether reports biomes out of 5 and conquests out of 3, which match the sizes of the
        // biome and conquest tables, plus the translated stage name. It fails for a non-player
        // source because getPlayerOrException throws.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("rpgnether").executes(context -> {
                    final ServerPlayer player = context.getSource().getPlayerOrException();
                    final NetherProgressionData data = NetherProgressionAttachments.get(player);
                    player.sendSystemMessage(Component.translatable(
                            "nether_campaign.braritec_rpg.status",
                            data.discoveredBiomes(),
                            5,
                            data.completedConquests(),
                            3,
                            Component.translatable(stageKey(data.stage()))
                    ));
                    return 1;
                }))
        );
        RpgServerTickCoordinator.register(
                "nether_campaign",
                20,
                NetherCampaignService::tick
        );

        BraritecRpgMod.LOGGER.info(
                "Campana persistente completa del Nether registrada sin forzar chunks."
        );
    }

    private static void tick(MinecraftServer server) {
        // Spectators and players outside the Nether are skipped, so progress only moves while a
        // player is actually playing there.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || !Level.NETHER.equals(player.level().dimension())) {
                continue;
            }

            // Awakening runs first, so a first visit moves DORMANT to EXPEDITION before any biome
            // is recorded.
            awaken(player);
            discoverCurrentBiome(player);

            final NetherProgressionData progress = NetherProgressionAttachments.get(player);
            rememberSafePosition(player, progress);
            // The attachment is read again here so the rescue sees the position just stored, not
            // the record read before that update.
            rescueFromLava(player, NetherProgressionAttachments.get(player));
        }
    }

    private static void awaken(ServerPlayer player) {
        final NetherProgressionData before = NetherProgressionAttachments.get(player);
        final NetherProgressionData after =
                NetherProgressionAttachments.update(player, NetherProgressionData::awaken);
        // This fires only on the DORMANT to EXPEDITION step, so the message and the ENTERED_NETHER
        // milestone happen once per player.
        if (before.stage() == NetherProgressionStage.DORMANT
                && after.stage() != before.stage()) {
            player.sendSystemMessage(Component.translatable(
                    "nether_campaign.braritec_rpg.awakened"
            ));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.ENTERED_NETHER);
        }
    }

    private static void discoverCurrentBiome(ServerPlayer player) {
        // Biomes outside the five tracked ones give -1 and are ignored.
        final String biome = SpawnDirectorService.biomeId(player.level(), player.blockPosition());
        final int index = biomeIndex(biome);
        if (index < 0) {
            return;
        }

        final NetherProgressionData before = NetherProgressionAttachments.get(player);
        final NetherProgressionData after = NetherProgressionAttachments.update(
                player,
                data -> data.discoverBiome(index)
        );
        // The message fires only the first time this biome bit is set, and after supplies the new
        // count, for example 3 of 5. The biome translation key is built by turning the colon in
        // the id into a dot.
        if (!before.hasBiome(index)) {
            player.sendSystemMessage(Component.translatable(
                    "nether_campaign.braritec_rpg.biome",
                    Component.translatable("biome." + biome.replace(':', '.')),
                    after.discoveredBiomes(),
                    5
            ));
            // The fifth biome can fill both masks and move the stage to ATTUNED, so attunement is
            // checked here as well as in rewardChallenge.
            announceAttunement(player, before, after);
        }
    }

    private static void rememberSafePosition(ServerPlayer player, NetherProgressionData progress) {
        final ServerLevel level = player.level();
        final BlockPos position = player.blockPosition();
        // A spot counts as safe only when the player is on the ground, not burning, in a loaded
        // block with no fluid, and above a block with a sturdy top face. If any check fails, the
        // previous position is kept.
        if (player.isOnFire()
                || !player.onGround()
                || !level.isLoaded(position)
                || !level.getFluidState(position).isEmpty()
                || !level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)) {
            return;
        }

        // remember returns the same record for an unchanged position, so a player standing still
        // causes no write.
        NetherProgressionAttachments.update(player, data -> data.remember(position));
    }

    private static boolean rescueFromLava(ServerPlayer player, NetherProgressionData progress) {
        // A rescue needs the MASTERED stage, health of at most 6.0 (three hearts), actual contact
        // with lava, a remembered position and an expired cooldown.
        if (progress.stage() != NetherProgressionStage.MASTERED
                || player.getHealth() > 6.0F
                || player.getFluidHeight(FluidTags.LAVA) <= 0.0D
                || !progress.hasSafePosition()
                || player.level().getGameTime() < progress.rescueCooldownUntil()) {
            return false;
        }

        // The charm is searched for on every attempt. With no charm, or with a landing spot that
        // is no longer clear, there is no rescue and no cooldown is set.
        final ItemStack charm = find(player, NetherCampaignItems.INFERNAL_WARD_CHARM);
        final BlockPos safe = progress.lastSafePosition();
        if (charm == null || !safeLanding(player.level(), safe)) {
            return false;
        }

        // The player lands at the centre of the block, slightly above the floor. Velocity, fall
        // distance and fire are cleared so that momentum, pending fall damage and burning do not
        // carry over.
        player.teleportTo(safe.getX() + 0.5D, safe.getY() + 0.1D, safe.getZ() + 0.5D);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.clearFire();
        damageCharm(charm);
        // The cooldown is the game time plus 1200; for example, a rescue at tick 50000 allows the
        // next one from tick 51200.
        NetherProgressionAttachments.update(
                player,
                data -> data.rescued(player.level().getGameTime() + RESCUE_COOLDOWN_TICKS)
        );
        player.sendSystemMessage(Component.translatable(
                "nether_campaign.braritec_rpg.lava_rescue"
        ));
        return true;
    }

    private static boolean safeLanding(ServerLevel level, BlockPos position) {
        // Re-checks the stored position at rescue time because the blocks there may have changed:
        // it must be loaded, free of fluid, air at feet and head, with a sturdy floor below.
        return level.isLoaded(position)
                && level.getFluidState(position).isEmpty()
                && level.getBlockState(position).isAir()
                && level.getBlockState(position.above()).isAir()
                && level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP);
    }

    /**
     * Unknown structure types return false. Known types return true even when the conquest is
     * already done, and the update also awakens the campaign, so a conquest counts for a player
     * who is still DORMANT.
     */
    public static boolean rewardChallenge(ServerPlayer player, String structureType) {
        final int conquest = conquestIndex(structureType);
        if (conquest < 0) {
            return false;
        }

        final NetherProgressionData before = NetherProgressionAttachments.get(player);
        final NetherProgressionData after = NetherProgressionAttachments.update(
                player,
                data -> data.awaken().completeConquest(conquest)
        );
        // The seal, journal notice, milestone and attunement check happen only the first time this
        // conquest bit is set; the seal index is the same as the conquest index.
        if (!before.hasConquest(conquest)) {
            give(player, new ItemStack(NetherCampaignItems.seal(conquest)));
            DungeonRewardJournal.notice(player, Component.translatable(
                    "nether_campaign.braritec_rpg.conquest",
                    Component.translatable(conquestKey(conquest)),
                    after.completedConquests(),
                    3
            ));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.NETHER_MILESTONE_COMPLETED);
            announceAttunement(player, before, after);
        }
        return true;
    }

    private static void master(ServerPlayer player) {
        final NetherProgressionData before = NetherProgressionAttachments.get(player);
        final NetherProgressionData after =
                NetherProgressionAttachments.update(player, NetherProgressionData::master);

        // Only the ATTUNED to MASTERED step grants the charm, and giveOnce skips it if one is
        // already in the inventory.
        if (before.stage() == NetherProgressionStage.ATTUNED
                && after.stage() == NetherProgressionStage.MASTERED) {
            giveOnce(player, NetherCampaignItems.INFERNAL_WARD_CHARM);
            player.sendSystemMessage(Component.translatable(
                    "nether_campaign.braritec_rpg.mastered"
            ));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.NETHER_MILESTONE_COMPLETED);
        } else if (before.stage() != NetherProgressionStage.MASTERED) {
            player.sendSystemMessage(Component.translatable(
                    "nether_campaign.braritec_rpg.wither_locked",
                    before.discoveredBiomes(),
                    5,
                    before.completedConquests(),
                    3
            ));
        }
    }

    private static void announceAttunement(
            ServerPlayer player,
            NetherProgressionData before,
            NetherProgressionData after
    ) {
        if (before.stage() != NetherProgressionStage.ATTUNED
                && after.stage() == NetherProgressionStage.ATTUNED) {
            player.sendSystemMessage(Component.translatable(
                    "nether_campaign.braritec_rpg.attuned"
            ));
        }
    }

    /**
     * The match ignores case, so MINECRAFT:BASALT_DELTAS gives 4. Each index is a bit position in
     * the biome mask.
     */
    static int biomeIndex(String id) {
        if (id == null) {
            return -1;
        }

        return switch (id.toLowerCase(Locale.ROOT)) {
            case "minecraft:nether_wastes" -> 0;
            case "minecraft:crimson_forest" -> 1;
            case "minecraft:warped_forest" -> 2;
            case "minecraft:soul_sand_valley" -> 3;
            case "minecraft:basalt_deltas" -> 4;
            default -> -1;
        };
    }

    /**
     * Unlike biomes, the match is exact; the index is both the conquest bit and the seal index.
     */
    static int conquestIndex(String structureType) {
        if (structureType == null) {
            return -1;
        }

        return switch (structureType) {
            case "minecraft:fortress" -> 0;
            case "minecraft:bastion_remnant" -> 1;
            case "minecraft:nether_fossil" -> 2;
            default -> -1;
        };
    }

    /**
     * Throws for indexes outside 0..2, so a bad index can never build a key.
     */
    private static String conquestKey(int index) {
        final String name = switch (index) {
            case 0 -> "fortress";
            case 1 -> "bastion";
            case 2 -> "fossil";
            default -> throw new IllegalArgumentException("Invalid Nether conquest index");
        };
        return "nether_campaign.braritec_rpg.conquest." + name;
    }

    private static String stageKey(NetherProgressionStage stage) {
        // For example, stage EXPEDITION gives nether_campaign.braritec_rpg.stage.expedition.
        return "nether_campaign.braritec_rpg.stage."
                + stage.name().toLowerCase(Locale.ROOT);
    }

    private static void giveOnce(ServerPlayer player, Item item) {
        if (find(player, item) == null) {
            give(player, new ItemStack(item));
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        DungeonRewardJournal.give(player, stack);
    }

    /**
     * Scans every container slot and returns the first matching live stack, or null. Because the
     * stack is live, damageCharm changes the item in the inventory itself.
     */
    private static ItemStack find(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                return stack;
            }
        }

        return null;
    }

    private static void damageCharm(ItemStack charm) {
        // With durability 3, damage goes from 0 to 1, then 1 to 2, then 2 to 3; reaching the
        // maximum consumes the charm, so one charm gives three rescues.
        final int damage = charm.getDamageValue() + 1;
        if (damage >= charm.getMaxDamage()) {
            charm.shrink(1);
        } else {
            charm.setDamageValue(damage);
        }
    }
}
