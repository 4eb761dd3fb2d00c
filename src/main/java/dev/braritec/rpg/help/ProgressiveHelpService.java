/*
 * Unlocks and announces help topics for server players as they reach gameplay milestones. Join,
 * leave and server-stop hooks manage each player's introduction schedule in one shared queue. A
 * coordinator task every 20 ticks samples each player's progression, rating, diet, thirst, energy,
 * climate and inventory to record milestones, then asks the queue for a pending topic to announce.
 * Block-use and entity-use hooks and the public onContext, discover and onMilestone methods write
 * to the same attachment data. initialize must run before any of this takes effect, and later
 * calls do nothing.
 */
package dev.braritec.rpg.help;

import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyData;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mmr.PlayerMmrViewData;
import dev.braritec.rpg.nutrition.DietData;
import dev.braritec.rpg.nutrition.NutritionAttachments;
import dev.braritec.rpg.permissions.ContextNotices;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.season.SeasonClimateService;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstData;
import dev.braritec.rpg.tutorial.TutorialService;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.TamableAnimal;

/** Unlocks help topics as the player encounters the related systems. */
public final class ProgressiveHelpService {
    /**
     * Shared by all players and keyed by UUID. It is cleared for one player on leave and cleared
     * entirely on server stop, so no schedule carries over between server runs.
     */
    private static final HelpIntroductionQueue INTRODUCTIONS = new HelpIntroductionQueue();
    /**
     * Guards initialize so repeated calls never register every listener a second time.
     */
    private static boolean initialized;

    private ProgressiveHelpService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerPlayerEvents.JOIN.register(player -> {
            // Stored help data is reconciled on every join before the survival check, and the
            // returned snapshot is the reconciled one.
            ProgressiveHelpData data = ProgressiveHelpAttachments.update(player, ProgressiveHelpData::reconcile);
            // Only on a join where SURVIVAL was never introduced: it is unlocked with the
            // introduced flag set, so it is not queued for a later yellow announcement, and the
            // gray welcome line is sent that one time.
            if (!data.wasIntroduced(HelpTopic.SURVIVAL)) {
                ProgressiveHelpAttachments.update(player, current -> current.unlock(HelpTopic.SURVIVAL, true));
                player.sendSystemMessage(Component.translatable("help.braritec_rpg.welcome")
                        .withStyle(ChatFormatting.GRAY));
            }
            // Runs on every join, first or not, scheduling introductions from the current server
            // tick through scheduleAfterLogin.
            INTRODUCTIONS.scheduleAfterLogin(player.getUUID(), player.level().getServer().getTickCount());
        });
        ServerPlayerEvents.LEAVE.register(player -> INTRODUCTIONS.clear(player.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> INTRODUCTIONS.clear());
        // Registered under progressive_help with interval 20. Players borrowed by the tutorial or
        // still in its welcome stage are skipped entirely, so neither their milestones nor their
        // announcements advance until that ends.
        RpgServerTickCoordinator.register("progressive_help", 20, server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (TutorialService.borrowed(player) || TutorialService.welcome(player)) continue;
                observeProgress(player);
                announceNext(player, server.getTickCount());
            }
        });
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                // Only the registry path is kept and the namespace is dropped, so any block whose
                // path matches maps to the same topic.
                String blockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(hit.getBlockPos()).getBlock()).getPath();
                HelpTopic topic = topicForBlock(blockId);
                // A fletching table unlocks ATTRIBUTES only once the player has a rank or any
                // available or spent points. Before that the click unlocks nothing, and the next
                // click checks again.
                if (topic == HelpTopic.ATTRIBUTES) {
                    PlayerProgressionData progression = PlayerProgressionAttachments.get(serverPlayer);
                    if (progression.rpgRank() > 0 || progression.availableAttributePoints() > 0
                            || progression.spentAttributePoints() > 0) {
                        discover(serverPlayer, topic);
                    }
                } else if (topic != null) {
                    discover(serverPlayer, topic);
                }
            }
            // Always PASS, so the normal block interaction still happens and help is only a side
            // effect.
            return InteractionResult.PASS;
        });
        UseEntityCallback.EVENT.register((player, level, hand, entity, hit) -> {
            // Only tamed animals owned by this player count. Someone else's pet or an untamed
            // animal records nothing.
            if (player instanceof ServerPlayer serverPlayer
                    && entity instanceof TamableAnimal animal
                    && animal.isOwnedBy(serverPlayer)) {
                onMilestone(serverPlayer, HelpMilestone.COMPANION_INTERACTION);
            }
            return InteractionResult.PASS;
        });
    }
    public static void onContext(ServerPlayer player, String translationKey) {
        // Keys that map to no topic are ignored. SIEGE and CODE_LOCK contexts also record
        // CLAIM_INTERACTION before their own contact milestone.
        HelpTopic topic = HelpTopic.fromContextKey(translationKey);
        if (topic == null) return;
        if (topic == HelpTopic.SIEGE) onMilestone(player, HelpMilestone.CLAIM_INTERACTION);
        if (topic == HelpTopic.CODE_LOCK) onMilestone(player, HelpMilestone.CLAIM_INTERACTION);
        onMilestone(player, contactMilestone(topic));
    }

    /**
     * Same as discover.
     */
    public static void unlock(ServerPlayer player, HelpTopic topic) { discover(player, topic); }

    public static void discover(ServerPlayer player, HelpTopic topic) {
        if (player == null || topic == null) return;
        // An already unlocked topic returns early, so repeated calls neither rewrite data nor
        // reschedule. A new unlock is stored with the introduced flag false, which leaves the
        // announcement to announceNext.
        ProgressiveHelpData before = ProgressiveHelpAttachments.get(player);
        if (before.isUnlocked(topic)) return;
        ProgressiveHelpAttachments.update(player, current -> current.unlock(topic, false));
        INTRODUCTIONS.schedule(player.getUUID(), player.level().getServer().getTickCount());
    }

    public static void onMilestone(ServerPlayer player, HelpMilestone milestone) {
        if (player == null || milestone == null) return;
        ProgressiveHelpData before = ProgressiveHelpAttachments.get(player);
        // Each milestone is recorded once. The queue is rescheduled only when recording changed
        // the unlocked mask, so a milestone that unlocks no topic schedules nothing.
        if (before.hasMilestone(milestone)) return;
        ProgressiveHelpData after = ProgressiveHelpAttachments.update(player, data -> data.record(milestone));
        if (after.unlockedMask() != before.unlockedMask()) INTRODUCTIONS.schedule(player.getUUID(), player.level().getServer().getTickCount());
    }

    private static void observeProgress(ServerPlayer player) {
        PlayerProgressionData progression = PlayerProgressionAttachments.get(player);
        // These checks repeat every 20 ticks, but onMilestone returns early once a milestone is
        // recorded. Having a rank counts as a point being available even when none is unspent.
        if (progression.rpgRank() > 0 || progression.availableAttributePoints() > 0) onMilestone(player, HelpMilestone.ATTRIBUTE_POINT_AVAILABLE);
        if (progression.spentAttributePoints() > 0) onMilestone(player, HelpMilestone.ATTRIBUTE_POINT_SPENT);
        PlayerMmrViewData mmr = PlayerMmrAttachments.get(player);
        // Rated-combat milestones require synced view data, so an unsynced view records nothing.
        if (mmr.synced() && mmr.ratedCombatsCompleted() > 0) {
            onMilestone(player, HelpMilestone.RATED_COMBAT_COMPLETED);
            if (mmr.rating() != 0) onMilestone(player, HelpMilestone.MMR_RATING_CHANGED);
        }
        DietData diet = NutritionAttachments.get(player);
        // A nonzero history value counts as an observed meal effect. Diversity must reach 3 for
        // the diversified milestone.
        if (diet.history() != 0L) onMilestone(player, HelpMilestone.MEAL_EFFECT_OBSERVED);
        if (diet.diversity() >= 3) onMilestone(player, HelpMilestone.DIET_DIVERSIFIED);
        PlayerThirstData thirst = PlayerThirstAttachments.get(player);
        PlayerEnergyData energy = PlayerEnergyAttachments.get(player);
        // Pressure is any of: thirst below 20, energy below 100, or vanilla food below 18.
        // Example: food 17 with full thirst and energy still counts as pressure.
        boolean pressure = thirst.thirstLevel() < 20 || energy.energyLevel() < 100 || player.getFoodData().getFoodLevel() < 18;
        if (pressure) onMilestone(player, HelpMilestone.SURVIVAL_PRESSURE_EXPERIENCED);
        // Recovery needs pressure to have been recorded first, then a later sample with no
        // threshold crossed. The data is re-read because onMilestone may have just changed it.
        if (!pressure && ProgressiveHelpAttachments.get(player).hasMilestone(HelpMilestone.SURVIVAL_PRESSURE_EXPERIENCED)) {
            onMilestone(player, HelpMilestone.SURVIVAL_RECOVERED);
        }
        // Climate counts as active whenever seasonal energy recovery differs from 100 percent,
        // whether above or below.
        boolean climateActive = SeasonClimateService.energyRecoveryPercent(player) != 100;
        if (climateActive) {
            onMilestone(player, HelpMilestone.CLIMATE_EFFECT_OBSERVED);
            // Adaptation completes on a sample where climate is active and there is no pressure,
            // after climate pressure was recorded. Samples taken while climate is inactive never
            // record it.
            if (pressure) onMilestone(player, HelpMilestone.CLIMATE_PRESSURE_EXPERIENCED);
            else if (ProgressiveHelpAttachments.get(player)
                    .hasMilestone(HelpMilestone.CLIMATE_PRESSURE_EXPERIENCED)) {
                onMilestone(player, HelpMilestone.CLIMATE_ADAPTATION_COMPLETED);
            }
        }
        // Every inventory slot is scanned on each run, stopping at the first chorus crystal.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (player.getInventory().getItem(slot).is(FantasyMineralContent.CHORUS_CRYSTAL)) {
                onMilestone(player, HelpMilestone.CHORUS_CRYSTAL_ACQUIRED);
                break;
            }
        }
    }

    private static void announceNext(ServerPlayer player, long nowTick) {
        // Announcing waits while the player is dead, spectating, recently hurt, has any menu other
        // than their own inventory open, is arena-locked, or has a nonempty risk notice. In that
        // case the topic stays queued for a later run.
        if (!player.isAlive() || player.isSpectator() || player.hurtTime > 0
                || player.containerMenu != player.inventoryMenu || ClassArena.activityLocked(player)
                || !ContextNotices.risk(player).getString().isEmpty()) return;
        ProgressiveHelpData data = ProgressiveHelpAttachments.get(player);
        // poll chooses from the queue using the current data. On a hit, the topic is marked
        // introduced and a brief yellow notice shows its title.
        INTRODUCTIONS.poll(player.getUUID(), nowTick, data).ifPresent(topic -> {
            ProgressiveHelpAttachments.update(player, current -> current.unlock(topic, true));
            ContextNotices.brief(player, Component.translatable("help.braritec_rpg.unlocked",
                    Component.translatable(topic.translationKey("title"))).withStyle(ChatFormatting.YELLOW));
        });
    }

    /**
     * Exact matches cover fixed paths, while contains matches accept any path holding the
     * fragment. For example, any path containing clan_table maps to TEAMS. Unlisted blocks return
     * null, which the caller ignores.
     */
    static HelpTopic topicForBlock(String blockId) {
        if (blockId == null) return null;
        if (blockId.equals("crafting_table")) return HelpTopic.AUTOMATION;
        if (blockId.contains("clan_table")) return HelpTopic.TEAMS;
        if (blockId.equals("fletching_table")) return HelpTopic.ATTRIBUTES;
        if (blockId.equals("brewing_stand")) return HelpTopic.ALCHEMY;
        if (blockId.equals("enchanting_table") || blockId.equals("chiseled_bookshelf")) return HelpTopic.ENCHANTING;
        if (blockId.contains("calibrated_hopper") || blockId.contains("storage_chest")
                || blockId.contains("insulated_conductor") || blockId.contains("block_placer")
                || blockId.contains("block_breaker")) return HelpTopic.AUTOMATION;
        if (blockId.contains("archive_table")) return HelpTopic.ARCHIVE;
        return null;
    }

    /**
     * The switch expression has no default, so adding a HelpTopic constant without a case here
     * fails to compile. A null topic would throw, which onContext avoids by returning early.
     */
    static HelpMilestone contactMilestone(HelpTopic topic) {
        return switch (topic) {
            case SURVIVAL -> HelpMilestone.SURVIVAL_PRESSURE_EXPERIENCED;
            case ATTRIBUTES -> HelpMilestone.ATTRIBUTE_POINT_AVAILABLE;
            case MMR -> HelpMilestone.RATED_COMBAT_COMPLETED;
            case NUTRITION -> HelpMilestone.MEAL_EFFECT_OBSERVED;
            case CLIMATE -> HelpMilestone.CLIMATE_EFFECT_OBSERVED;
            case CLAIMS -> HelpMilestone.CLAIM_INTERACTION;
            case SIEGE -> HelpMilestone.SIEGE_WARNING_OBSERVED;
            case TEAMS -> HelpMilestone.TEAM_INTERACTION;
            case COMPANIONS -> HelpMilestone.COMPANION_INTERACTION;
            case NAVIGATION -> HelpMilestone.MAP_OR_ATLAS_INTERACTION;
            case AGRICULTURE -> HelpMilestone.CROP_OR_COMPOST_INTERACTION;
            case COMMISSIONS -> HelpMilestone.VILLAGER_COMMISSION_OFFERED;
            case ENCHANTING -> HelpMilestone.ENCHANTING_KNOWLEDGE_SEEN;
            case ALCHEMY -> HelpMilestone.BREWING_INTERACTION;
            case AUTOMATION -> HelpMilestone.AUTOMATION_INTERACTION;
            case DEATH_REMAINS -> HelpMilestone.PLAYER_DIED_WITH_ITEMS;
            case ENCOUNTERS -> HelpMilestone.SPECIAL_ENCOUNTER_STARTED;
            case ENDGAME -> HelpMilestone.ENTERED_END;
            case CODE_LOCK -> HelpMilestone.CODE_LOCK_INTERACTION;
            case NETHER -> HelpMilestone.ENTERED_NETHER;
            case OCEAN -> HelpMilestone.ENTERED_OCEAN;
            case STEALTH -> HelpMilestone.STEALTH_SUSPICION_OBSERVED;
            case PROFESSIONS -> HelpMilestone.PROFESSION_ACTION_COMPLETED;
            case ARCHIVE -> HelpMilestone.CHORUS_CRYSTAL_ACQUIRED;
        };
    }
}
