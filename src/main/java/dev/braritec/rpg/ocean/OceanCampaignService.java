/*
 * Runs the ocean campaign on the server by reading and rewriting each player's progression
 * attachment, and joins the boat upgrades to the world. A tick job every second handles players at
 * sea in the Overworld: it wakes the campaign, records the six ocean regions, remembers the last
 * surface spot, starts salvage and ruin trials at shipwrecks and ocean ruins, applies depth
 * pressure below Y 30 and lets a MASTERED player carrying the Heart of the Deep be pulled back to
 * the surface when drowning. Hostile kills inside shipwrecks, ruins and monuments advance the three
 * fronts, each of which grants its proof, and an Elder Guardian kill records the elder. A second
 * job every tick speeds up piloted boats by their upgrade tier, and using a shipyard kit on a boat
 * raises that tier one step. Each step compares the record before and after an update, so
 * messages, rewards and help milestones fire only on the first transition.
 */
package dev.braritec.rpg.ocean;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.industry.naval.NavalService;
import dev.braritec.rpg.industry.naval.OceanArchiveService;
import dev.braritec.rpg.industry.naval.OceanArchiveState;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.spawn.SpawnDirectorService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class OceanCampaignService {
    /**
     * One minute at 20 ticks per second, added to the game time when the Heart of the Deep rescues
     * a player, as with the Nether charm.
     */
    private static final long RESCUE_COOLDOWN_TICKS = 20 * 60;
    /**
     * Five minutes between two trials of the same front, so a wreck cannot be farmed for waves.
     */
    private static final long TRIAL_RETRY_TICKS = 20 * 60 * 5;
    /**
     * Number of regions and fronts, the sizes of the two masks in OceanProgressionData.
     */
    private static final int REGIONS = 6;
    private static final int FRONTS = 3;
    /**
     * Bit 5 of the region mask is the deep ocean, added on top of the temperature of a deep_*
     * biome.
     */
    private static final int DEEP = 1 << 5;
    /**
     * Seconds each player has spent under pressure without a break. Transient: leaving the depth
     * or logging out starts the grace time again.
     */
    private static final Map<UUID, Integer> PRESSURE_SECONDS = new HashMap<>();
    /**
     * Last sampled position of each upgraded boat, giving its real movement per tick, since a
     * piloted boat is moved by its client and its server-side velocity is not kept up to date.
     */
    private static final Map<AbstractBoat, Vec3> BOAT_POSITIONS = new WeakHashMap<>();
    private static boolean initialized;

    private OceanCampaignService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;
        // Naval voyages read boat tiers through this reader; the tier lives in the boat's
        // attachment.
        NavalService.tiers(boat -> OceanVesselAttachments.get(boat).upgradeTier());
        ServerLivingEntityEvents.AFTER_DEATH.register(OceanCampaignService::onDeath);
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            if (!(entity instanceof AbstractBoat boat)) {
                return InteractionResult.PASS;
            }
            ItemStack held = player.getItemInHand(hand);
            if (OceanCampaignItems.upgradeTier(held.getItem()) <= 0) {
                return InteractionResult.PASS;
            }
            // The client only reports the click as handled; the server decides.
            return player instanceof ServerPlayer serverPlayer
                    ? upgradeBoat(serverPlayer, boat, held) : InteractionResult.SUCCESS;
        });
        // /rpgocean reports regions out of 6 and fronts out of 3 with the translated stage name.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("rpgocean").executes(context -> {
                    final ServerPlayer player = context.getSource().getPlayerOrException();
                    final OceanProgressionData data = OceanProgressionAttachments.get(player);
                    player.sendSystemMessage(Component.translatable(
                            "ocean_campaign.braritec_rpg.status",
                            data.discoveredRegions(),
                            REGIONS,
                            data.completedFronts(),
                            FRONTS,
                            Component.translatable(stageKey(data.stage()))
                    ));
                    return 1;
                }))
        );
        RpgServerTickCoordinator.register("ocean_campaign", 20, OceanCampaignService::tick);
        RpgServerTickCoordinator.register("ocean_vessels", 1, OceanCampaignService::tickVessels);

        BraritecRpgMod.LOGGER.info("Campaña oceánica registrada con presión, rescate y mejoras navales.");
    }

    private static void tick(MinecraftServer server) {
        Set<UUID> pressured = new HashSet<>();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || !Level.OVERWORLD.equals(player.level().dimension())) {
                continue;
            }

            final int regions = regionBits(SpawnDirectorService.biomeId(player.level(), player.blockPosition()));
            final boolean atSea = player.isInWater() || player.getVehicle() instanceof AbstractBoat;
            if (regions != 0 && atSea) {
                awaken(player);
                discoverRegions(player, regions);
                if (!player.isUnderWater()) {
                    // rememberSurface returns the same record for an unchanged spot, so floating
                    // still causes no write.
                    final BlockPos surface = player.blockPosition();
                    OceanProgressionAttachments.update(player, data -> data.rememberSurface(surface));
                }
            }
            if (atSea) {
                startTrial(player);
            }
            if (regions != 0 && applyPressure(player)) {
                pressured.add(player.getUUID());
            }
            rescueFromDepth(player, OceanProgressionAttachments.get(player));
        }
        // Anyone not under pressure this second, including players who left, starts over.
        PRESSURE_SECONDS.keySet().retainAll(pressured);
    }

    private static void awaken(ServerPlayer player) {
        final OceanProgressionData before = OceanProgressionAttachments.get(player);
        final OceanProgressionData after = OceanProgressionAttachments.update(player, OceanProgressionData::awaken);
        if (before.stage() == OceanProgressionStage.DORMANT && after.stage() != before.stage()) {
            player.sendSystemMessage(Component.translatable("ocean_campaign.braritec_rpg.awakened"));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.ENTERED_OCEAN);
        }
    }

    private static void discoverRegions(ServerPlayer player, int bits) {
        final OceanProgressionData before = OceanProgressionAttachments.get(player);
        final OceanProgressionData after = OceanProgressionAttachments.update(player, data -> data.discoverRegions(bits));
        // One message per region bit that is new, so a deep cold ocean seen first can announce
        // both the cold and the deep region.
        for (int index = 0; index < REGIONS; index++) {
            if (!before.hasRegion(index) && after.hasRegion(index)) {
                player.sendSystemMessage(Component.translatable(
                        "ocean_campaign.braritec_rpg.region",
                        Component.translatable(regionKey(index)),
                        after.discoveredRegions(),
                        REGIONS
                ));
            }
        }
        announceStage(player, before, after);
    }

    /**
     * A VOYAGE or later player at sea inside a shipwreck or an ocean ruin whose front is still
     * open meets a wave of drowned there once the retry time has passed. The kills then count
     * toward that front through onDeath like any other hostile kill at the site.
     */
    private static void startTrial(ServerPlayer player) {
        final OceanProgressionData progress = OceanProgressionAttachments.get(player);
        if (progress.stage() == OceanProgressionStage.DORMANT || player.isCreative()) {
            return;
        }
        final OceanArchiveState.Site site = OceanArchiveService.site(player, player.blockPosition());
        if (site == null || site.kind() > 1 || progress.hasFront(site.kind())) {
            return;
        }
        final ServerLevel level = player.level();
        final long now = level.getGameTime();
        final long retry = site.kind() == 0 ? progress.salvageRetryUntil() : progress.ruinRetryUntil();
        if (now < retry) {
            return;
        }
        // Salvage waves are two drowned and ruin waves three; a wave that finds no water to rise
        // from still uses the retry, so a dry beached wreck does not retry every second.
        final int spawned = spawnDrowned(level, player, 2 + site.kind());
        OceanProgressionAttachments.update(player, data -> data.scheduleTrial(site.kind(), now + TRIAL_RETRY_TICKS));
        if (spawned > 0) {
            player.sendSystemMessage(Component.translatable(
                    "ocean_campaign.braritec_rpg.trial",
                    Component.translatable(frontKey(site.kind()))
            ), true);
        }
    }

    private static int spawnDrowned(ServerLevel level, ServerPlayer player, int count) {
        final RandomSource random = level.getRandom();
        int spawned = 0;
        // Up to four tries per drowned for a water block with room above, 4 to 8 blocks away.
        for (int attempt = 0; attempt < count * 4 && spawned < count; attempt++) {
            final double angle = random.nextDouble() * Math.PI * 2.0D;
            final double distance = 4.0D + random.nextDouble() * 4.0D;
            final BlockPos pos = BlockPos.containing(
                    player.getX() + Math.cos(angle) * distance,
                    player.getY() - 1.0D - random.nextInt(3),
                    player.getZ() + Math.sin(angle) * distance);
            if (!level.isLoaded(pos) || !level.getFluidState(pos).is(FluidTags.WATER)
                    || !level.getFluidState(pos.above()).is(FluidTags.WATER) && !level.getBlockState(pos.above()).isAir()) {
                continue;
            }
            final Drowned drowned = EntityTypes.DROWNED.create(level, EntitySpawnReason.EVENT);
            if (drowned == null) {
                continue;
            }
            drowned.snapTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            drowned.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.EVENT, null);
            if (!level.noCollision(drowned) || !level.addFreshEntity(drowned)) {
                drowned.discard();
                continue;
            }
            drowned.setTarget(player);
            spawned++;
        }
        return spawned;
    }

    /**
     * Below Y 30 with the eyes under water, each second counts toward the grace time; from its
     * end, pressure hurts every interval seconds. The diving belt and conduit power each add two
     * protection levels, and creative players are left alone. Returns whether the player is
     * under pressure this second.
     */
    private static boolean applyPressure(ServerPlayer player) {
        final int severity = OceanPressureRules.severity(player.getBlockY());
        if (severity <= 0 || player.isCreative() || !player.isEyeInFluid(FluidTags.WATER)) {
            return false;
        }
        final int protection = (find(player, OceanCampaignItems.DIVING_BELT) != null ? 2 : 0)
                + (player.hasEffect(MobEffects.CONDUIT_POWER) ? 2 : 0);
        final int seconds = PRESSURE_SECONDS.merge(player.getUUID(), 1, Integer::sum);
        final int grace = OceanPressureRules.graceSeconds(protection);
        if (seconds == 1) {
            player.sendSystemMessage(Component.translatable(
                    "ocean_campaign.braritec_rpg.pressure_warning", grace), true);
            return true;
        }
        final int beyond = seconds - grace;
        if (beyond >= 0 && beyond % OceanPressureRules.intervalSeconds(severity, protection) == 0) {
            player.hurtServer(player.level(), player.damageSources().drown(),
                    OceanPressureRules.damage(severity, protection));
            player.sendSystemMessage(Component.translatable("ocean_campaign.braritec_rpg.pressure"), true);
        }
        return true;
    }

    private static boolean rescueFromDepth(ServerPlayer player, OceanProgressionData progress) {
        // A rescue needs the MASTERED stage, a drowning player (no air left or at most three
        // hearts) under water, a remembered surface and an expired cooldown.
        if (progress.stage() != OceanProgressionStage.MASTERED
                || !player.isUnderWater()
                || player.getAirSupply() > 0 && player.getHealth() > 6.0F
                || !progress.hasSurfacePosition()
                || player.level().getGameTime() < progress.rescueCooldownUntil()) {
            return false;
        }

        final ItemStack heart = find(player, OceanCampaignItems.HEART_OF_THE_DEEP);
        final BlockPos surface = progress.lastSurfacePosition();
        if (heart == null || !safeSurface(player.level(), surface)) {
            return false;
        }

        player.teleportTo(surface.getX() + 0.5D, surface.getY() + 0.1D, surface.getZ() + 0.5D);
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.setAirSupply(player.getMaxAirSupply());
        damageHeart(heart);
        OceanProgressionAttachments.update(
                player,
                data -> data.rescued(player.level().getGameTime() + RESCUE_COOLDOWN_TICKS)
        );
        player.sendSystemMessage(Component.translatable("ocean_campaign.braritec_rpg.depth_rescue"));
        return true;
    }

    private static boolean safeSurface(ServerLevel level, BlockPos position) {
        // The stored spot was at the surface; it must still be loaded with open air for the head.
        return level.isLoaded(position)
                && level.getBlockState(position.above()).isAir()
                && (level.getBlockState(position).isAir() || level.getFluidState(position).is(FluidTags.WATER));
    }

    private static void onDeath(LivingEntity dead, DamageSource source) {
        if (CreativeMobContexts.progressExcluded(dead) || CreativeMobContexts.progressExcluded(source)) {
            return;
        }
        if (!(dead.level() instanceof ServerLevel level) || !Level.OVERWORLD.equals(level.dimension())
                || !(dead.getKillCredit() instanceof ServerPlayer player) || player.level() != level) {
            return;
        }
        if (dead.getType() == EntityTypes.ELDER_GUARDIAN) {
            defeatElder(player);
            return;
        }
        if (!(dead instanceof Enemy)) {
            return;
        }
        // The front is the kind of site the mob died in: 0 shipwreck, 1 ocean ruin, 2 monument.
        final OceanArchiveState.Site site = OceanArchiveService.site(player, dead.blockPosition());
        if (site != null) {
            recordFrontKill(player, site.kind());
        }
    }

    private static void recordFrontKill(ServerPlayer player, int front) {
        final OceanProgressionData before = OceanProgressionAttachments.get(player);
        if (before.hasFront(front)) {
            return;
        }
        final OceanProgressionData after = OceanProgressionAttachments.update(
                player, data -> data.awaken().recordFrontKill(front));
        if (!after.hasFront(front)) {
            player.sendSystemMessage(Component.translatable(
                    "ocean_campaign.braritec_rpg.front_progress",
                    Component.translatable(frontKey(front)),
                    after.frontProgress(front),
                    OceanProgressionData.FRONT_TARGETS[front]
            ), true);
            return;
        }
        // The proof index is the front index: chart, tablet, crest.
        give(player, new ItemStack(OceanCampaignItems.proof(front)));
        DungeonRewardJournal.notice(player, Component.translatable(
                "ocean_campaign.braritec_rpg.front",
                Component.translatable(frontKey(front)),
                after.completedFronts(),
                FRONTS
        ));
        ProgressiveHelpService.onMilestone(player, HelpMilestone.OCEAN_MILESTONE_COMPLETED);
        announceStage(player, before, after);
    }

    private static void defeatElder(ServerPlayer player) {
        final OceanProgressionData before = OceanProgressionAttachments.get(player);
        final OceanProgressionData after = OceanProgressionAttachments.update(
                player, data -> data.awaken().defeatElder());
        if (!before.elderDefeated() && after.stage() != OceanProgressionStage.MASTERED) {
            // The elder is kept, and mastery follows as soon as the regions and fronts are full.
            player.sendSystemMessage(Component.translatable(
                    "ocean_campaign.braritec_rpg.elder_recorded",
                    after.discoveredRegions(),
                    REGIONS,
                    after.completedFronts(),
                    FRONTS
            ));
        }
        announceStage(player, before, after);
    }

    /**
     * Announces ATTUNED and MASTERED once each. Mastery can be reached by the elder kill or by the
     * last region or front after it, so the Heart of the Deep is granted here whichever came last;
     * giveOnce skips it if one is already carried.
     */
    private static void announceStage(ServerPlayer player, OceanProgressionData before, OceanProgressionData after) {
        if (before.stage() == after.stage()) {
            return;
        }
        if (after.stage() == OceanProgressionStage.ATTUNED) {
            player.sendSystemMessage(Component.translatable("ocean_campaign.braritec_rpg.attuned"));
        } else if (after.stage() == OceanProgressionStage.MASTERED) {
            giveOnce(player, OceanCampaignItems.HEART_OF_THE_DEEP);
            player.sendSystemMessage(Component.translatable("ocean_campaign.braritec_rpg.mastered"));
            ProgressiveHelpService.onMilestone(player, HelpMilestone.OCEAN_MILESTONE_COMPLETED);
        }
    }

    /**
     * Kits must be fitted in order: the copper keel on a plain boat, then the reinforced hull,
     * then the survey mast.
     */
    private static InteractionResult upgradeBoat(ServerPlayer player, AbstractBoat boat, ItemStack kit) {
        final OceanVesselData current = OceanVesselAttachments.get(boat);
        final int tier = OceanCampaignItems.upgradeTier(kit.getItem());
        if (tier != current.upgradeTier() + 1) {
            player.sendSystemMessage(Component.translatable(
                    tier <= current.upgradeTier()
                            ? "ocean_campaign.braritec_rpg.vessel_already"
                            : "ocean_campaign.braritec_rpg.vessel_order",
                    current.upgradeTier(), OceanVesselData.MAX_TIER), true);
            return InteractionResult.FAIL;
        }
        OceanVesselAttachments.set(boat, current.upgrade());
        if (!player.isCreative()) {
            kit.shrink(1);
        }
        player.sendSystemMessage(Component.translatable(
                "ocean_campaign.braritec_rpg.vessel_upgraded", tier, OceanVesselData.MAX_TIER), true);
        ProgressiveHelpService.onMilestone(player, HelpMilestone.OCEAN_VESSEL_UPGRADED);
        return InteractionResult.SUCCESS;
    }

    /**
     * Every tick, each boat piloted by a player and fitted with kits moves a little faster on the
     * water, a little more on an active naval voyage with the survey mast. The new movement is
     * sent to the pilot, whose client runs the boat.
     */
    private static void tickVessels(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.getVehicle() instanceof AbstractBoat boat) || boat.getControllingPassenger() != player) {
                continue;
            }
            final int tier = OceanVesselAttachments.get(boat).upgradeTier();
            final Vec3 now = boat.position();
            final Vec3 last = BOAT_POSITIONS.put(boat, now);
            if (tier <= 0 || last == null || !boat.isInWater()) {
                continue;
            }
            final Vec3 movement = now.subtract(last);
            final Vec3 accelerated = NavalUpgradeRules.accelerate(movement, tier, NavalService.log(player).active());
            if (accelerated.equals(movement)) {
                continue;
            }
            boat.setDeltaMovement(accelerated);
            player.connection.send(new ClientboundSetEntityMotionPacket(boat));
        }
    }

    /**
     * Region bits by biome: warm 0, lukewarm 1, temperate 2, cold 3, frozen 4, and bit 5 for any
     * deep ocean on top of its temperature. Biomes that are not oceans give 0.
     */
    static int regionBits(String biome) {
        if (biome == null) {
            return 0;
        }
        return switch (biome.toLowerCase(Locale.ROOT)) {
            case "minecraft:warm_ocean" -> 1;
            case "minecraft:lukewarm_ocean" -> 1 << 1;
            case "minecraft:deep_lukewarm_ocean" -> 1 << 1 | DEEP;
            case "minecraft:ocean" -> 1 << 2;
            case "minecraft:deep_ocean" -> 1 << 2 | DEEP;
            case "minecraft:cold_ocean" -> 1 << 3;
            case "minecraft:deep_cold_ocean" -> 1 << 3 | DEEP;
            case "minecraft:frozen_ocean" -> 1 << 4;
            case "minecraft:deep_frozen_ocean" -> 1 << 4 | DEEP;
            default -> 0;
        };
    }

    private static String regionKey(int index) {
        final String name = switch (index) {
            case 0 -> "warm";
            case 1 -> "lukewarm";
            case 2 -> "temperate";
            case 3 -> "cold";
            case 4 -> "frozen";
            case 5 -> "deep";
            default -> throw new IllegalArgumentException("Invalid ocean region index");
        };
        return "ocean_campaign.braritec_rpg.region." + name;
    }

    private static String frontKey(int index) {
        final String name = switch (index) {
            case 0 -> "shipwreck";
            case 1 -> "ruins";
            case 2 -> "monument";
            default -> throw new IllegalArgumentException("Invalid ocean front index");
        };
        return "ocean_campaign.braritec_rpg.front." + name;
    }

    private static String stageKey(OceanProgressionStage stage) {
        return "ocean_campaign.braritec_rpg.stage." + stage.getSerializedName();
    }

    private static void giveOnce(ServerPlayer player, Item item) {
        if (find(player, item) == null) {
            give(player, new ItemStack(item));
        }
    }

    private static void give(ServerPlayer player, ItemStack stack) {
        DungeonRewardJournal.give(player, stack);
    }

    private static ItemStack find(ServerPlayer player, Item item) {
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            final ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                return stack;
            }
        }
        return null;
    }

    private static void damageHeart(ItemStack heart) {
        // Durability 3: three rescues, and the third consumes the heart.
        final int damage = heart.getDamageValue() + 1;
        if (damage >= heart.getMaxDamage()) {
            heart.shrink(1);
        } else {
            heart.setDamageValue(damage);
        }
    }
}
