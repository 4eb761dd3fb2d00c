/*
 * Grants this mod's journey advancements on the server by checking player state. initialize
 * registers tick once with the shared tick coordinator. Each tick checks state milestones and
 * credits for every online player, and runs the full completion scan on calls that fall on a tick
 * count divisible by COMPLETION_SCAN_INTERVAL_TICKS. Every award goes through grant, which
 * completes all remaining criteria of a journey/ advancement and returns early once it is done, so
 * the same conditions can be re-checked on every call. onCreditsShown is the separate entry point
 * for the credits screen.
 */
package dev.braritec.rpg.advancement;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.alchemy.AlchemyKnowledgeAttachments;
import dev.braritec.rpg.endgame.EndProgressionAttachments;
import dev.braritec.rpg.endgame.EndProgressionData;
import dev.braritec.rpg.endgame.EndProgressionStage;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.mmr.MmrProfile;
import dev.braritec.rpg.mmr.MmrStateRepository;
import dev.braritec.rpg.nether.NetherProgressionAttachments;
import dev.braritec.rpg.nether.NetherProgressionData;
import dev.braritec.rpg.nether.NetherProgressionStage;
import dev.braritec.rpg.nutrition.NutritionAttachments;
import dev.braritec.rpg.ocean.OceanProgressionAttachments;
import dev.braritec.rpg.ocean.OceanProgressionData;
import dev.braritec.rpg.ocean.OceanProgressionStage;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionMasteryAttachments;
import dev.braritec.rpg.profession.ProfessionMasteryData;
import dev.braritec.rpg.progression.OverflowRewardAttachments;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.specialization.PlayerSpecializationAttachments;
import dev.braritec.rpg.specialization.RpgSpecialization;
import dev.braritec.rpg.team.RpgTeam;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.EquipmentSlot;

public final class RpgAdvancementService {
    private static final String PREFIX = "journey/";
    /**
     * Scanning every loaded advancement is the heaviest check, so it runs only when the server
     * tick count is a multiple of this value.
     */
    private static final int COMPLETION_SCAN_INTERVAL_TICKS = 100;
    /**
     * Each entry pairs a journey path with a custom statistic and a minimum. Time stats count
     * ticks, so 72_000 is one hour at 20 ticks per second. Distance stats count centimetres, so
     * 1_000_000 is 10 km.
     */
    private static final List<StatMilestone> STAT_MILESTONES = List.of(
            stat("survival/play_1h", Stats.PLAY_TIME, 72_000),
            stat("survival/play_10h", Stats.PLAY_TIME, 720_000),
            stat("survival/play_100h", Stats.PLAY_TIME, 7_200_000),
            stat("survival/deathless_day", Stats.TIME_SINCE_DEATH, 24_000),
            stat("survival/deathless_week", Stats.TIME_SINCE_DEATH, 168_000),
            stat("exploration/walk_10km", Stats.WALK_ONE_CM, 1_000_000),
            stat("exploration/walk_100km", Stats.WALK_ONE_CM, 10_000_000),
            stat("exploration/sprint_10km", Stats.SPRINT_ONE_CM, 1_000_000),
            stat("exploration/crouch_1km", Stats.CROUCH_ONE_CM, 100_000),
            stat("exploration/swim_10km", Stats.SWIM_ONE_CM, 1_000_000),
            stat("exploration/boat_10km", Stats.BOAT_ONE_CM, 1_000_000),
            stat("exploration/minecart_10km", Stats.MINECART_ONE_CM, 1_000_000),
            stat("exploration/elytra_10km", Stats.AVIATE_ONE_CM, 1_000_000),
            stat("exploration/horse_10km", Stats.HORSE_ONE_CM, 1_000_000),
            stat("exploration/strider_5km", Stats.STRIDER_ONE_CM, 500_000),
            stat("exploration/happy_ghast_5km", Stats.HAPPY_GHAST_ONE_CM, 500_000),
            stat("survival/jumps_1000", Stats.JUMP, 1_000),
            stat("survival/jumps_10000", Stats.JUMP, 10_000),
            stat("combat/mob_kills_100", Stats.MOB_KILLS, 100),
            stat("combat/mob_kills_1000", Stats.MOB_KILLS, 1_000),
            stat("combat/mob_kills_10000", Stats.MOB_KILLS, 10_000),
            stat("combat/player_kills_10", Stats.PLAYER_KILLS, 10),
            stat("combat/player_kills_100", Stats.PLAYER_KILLS, 100),
            stat("companions/breed_100", Stats.ANIMALS_BRED, 100),
            stat("professions/fish_100", Stats.FISH_CAUGHT, 100),
            stat("territory/trades_100", Stats.TRADED_WITH_VILLAGER, 100),
            stat("progression/enchant_100", Stats.ENCHANT_ITEM, 100),
            stat("exploration/play_records_12", Stats.PLAY_RECORD, 12));
    /**
     * Guarded inside the synchronized initialize, so repeated calls register the tick task only
     * once.
     */
    private static boolean initialized;

    private RpgAdvancementService() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        RpgServerTickCoordinator.register("advancement_milestones", 20,
                RpgAdvancementService::tick);
    }

    private static void tick(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            awardStateMilestones(player);
            // Credits are granted here whenever seenCredits is set, even if onCreditsShown never
            // ran for this player.
            if (player.seenCredits) {
                grant(player, "credits");
            }
            if (Math.floorMod(server.getTickCount(), COMPLETION_SCAN_INTERVAL_TICKS) == 0) {
                awardCompletionMilestones(player);
            }
        }
    }

    private static void awardStateMilestones(ServerPlayer player) {
        PlayerProgressionData progression = PlayerProgressionAttachments.getOrCreate(player);
        // thresholds grants every tier at or below the value, e.g. rank 30 grants rank_10 and
        // rank_25.
        thresholds(player, progression.rpgRank(), "progression/rank_", 10, 25, 50, 100);
        thresholds(player, progression.spentAttributePoints(), "progression/attributes_", 25, 50, 100);
        if (PlayerSpecializationAttachments.getOrCreate(player) != RpgSpecialization.NONE) {
            grant(player, "progression/specialization");
        }
        thresholds(player, OverflowRewardAttachments.getOrCreate(player).processedRanks(),
                "progression/overflow_", 1, 10, 50);

        // Players without an MMR profile are skipped for rating tiers.
        MmrProfile profile = MmrStateRepository.state(player.level().getServer()).profile(player.getUUID());
        if (profile != null) {
            thresholds(player, profile.rating(), "combat/mmr_", 250, 500, 1_000, 2_000);
        }

        ProfessionMasteryData mastery = ProfessionMasteryAttachments.get(player);
        for (Profession profession : Profession.values()) {
            thresholds(player, mastery.learnedLevel(profession), "professions/"
                    + profession.getSerializedName() + "_", 10, 25, 50);
        }
        // Tiers 10 and 25 need all of the first seven professions in declaration order at that
        // level. Tier 50 needs any five professions across all of them. Example: five professions
        // at 50 grant all_50.
        for (int level : new int[] {10, 25, 50}) {
            int count = 0;
            for (Profession profession : level == 50 ? Profession.values()
                    : Arrays.copyOf(Profession.values(), 7)) {
                if (mastery.learnedLevel(profession) >= level) {
                    count++;
                }
            }
            if (count >= (level == 50 ? 5 : 7)) {
                grant(player, "professions/all_" + level);
            }
        }

        int diversity = NutritionAttachments.get(player).diversity();
        if (diversity >= 3) {
            grant(player, "nutrition/diversity_3");
        }
        if (diversity >= 6) {
            grant(player, "nutrition/diversity_6");
        }
        int alchemy = AlchemyKnowledgeAttachments.get(player).discoveredCount();
        thresholds(player, alchemy, "nutrition/alchemy_", 5, 12, 21);

        NetherProgressionData nether = NetherProgressionAttachments.get(player);
        if (nether.hasAllBiomes()) {
            grant(player, "nether_campaign/all_biomes");
        }
        if (nether.hasAllConquests()) {
            grant(player, "nether_campaign/all_conquests");
        }
        if (nether.stage() == NetherProgressionStage.MASTERED) {
            grant(player, "nether_campaign/mastered");
        }
        EndProgressionData end = EndProgressionAttachments.get(player);
        if (end.hasAllSigils()) {
            grant(player, "end_campaign/all_sigils");
        }
        if (end.stage() == EndProgressionStage.MASTERED) {
            grant(player, "end_campaign/mastered");
        }
        OceanProgressionData ocean = OceanProgressionAttachments.get(player);
        // These are exact-equality checks: 6 regions and 3 fronts.
        if (ocean.discoveredRegions() == 6) {
            grant(player, "ocean_campaign/all_regions");
        }
        if (ocean.completedFronts() == 3) {
            grant(player, "ocean_campaign/all_fronts");
        }
        if (ocean.stage() == OceanProgressionStage.MASTERED) {
            grant(player, "ocean_campaign/mastered");
        }

        // Claim activity is judged against wall-clock milliseconds. Only claims the player owns
        // and that are active now count, and an area of at least 256 qualifies as the maximum
        // claim.
        long now = System.currentTimeMillis();
        boolean ownsClaim = false;
        boolean ownsMaximumClaim = false;
        boolean ownsCodeLock = false;
        for (BeaconClaim claim : BeaconClaimState.get(player.level().getServer()).claims()) {
            if (claim.ownerId().equals(player.getUUID()) && claim.activeAt(now)) {
                ownsClaim = true;
                ownsMaximumClaim |= claim.areaSize() >= 256;
                ownsCodeLock |= claim.hasCode();
            }
        }
        if (ownsClaim) {
            grant(player, "territory/claim");
        }
        if (ownsMaximumClaim) {
            grant(player, "territory/max_claim");
        }
        if (ownsCodeLock) {
            grant(player, "territory/code_lock");
        }
        RpgTeam team = RpgTeamState.get(player.level().getServer()).membership(player.getUUID());
        if (team != null) {
            grant(player, "territory/team_member");
            if (team.ownerId().equals(player.getUUID())) {
                grant(player, "territory/team_leader");
            }
        }
        if (InventoryLockAttachments.get(player).lockedCount() > 0) {
            grant(player, "territory/locked_slot");
        }

        // Every help topic must be mastered. If any one is not, all_mastered is withheld.
        boolean allHelp = true;
        for (HelpTopic topic : HelpTopic.values()) {
            allHelp &= ProgressiveHelpAttachments.get(player).isMastered(topic);
        }
        if (allHelp) {
            grant(player, "help/all_mastered");
        }

        for (StatMilestone milestone : STAT_MILESTONES) {
            if (milestone.value().applyAsInt(player) >= milestone.threshold()) {
                grant(player, milestone.path());
            }
        }
    }

    /**
     * Credits are always granted. The personal challenges are judged only on the first viewing,
     * from lifetime statistics and the equipment and inventory at that moment. Speedrun allows up
     * to 216_000 ticks, three hours. Light pack allows at most 9 non-empty slots across every slot
     * the inventory reports.
     */
    public static void onCreditsShown(ServerPlayer player, boolean firstViewing) {
        grant(player, "credits");
        if (!firstViewing) {
            return;
        }
        if (customStat(player, Stats.DEATHS) == 0) {
            grant(player, "personal/deathless_credits");
        }
        if (customStat(player, Stats.MOB_KILLS) == 0 && customStat(player, Stats.PLAYER_KILLS) == 0) {
            grant(player, "personal/pacifist_credits");
        }
        if (customStat(player, Stats.PLAY_TIME) <= 216_000) {
            grant(player, "personal/speedrun_credits");
        }
        if (customStat(player, Stats.SLEEP_IN_BED) == 0) {
            grant(player, "personal/sleepless_credits");
        }
        if (player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && player.getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
            grant(player, "personal/unarmored_credits");
        }
        int occupied = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (!player.getInventory().getItem(slot).isEmpty()) {
                occupied++;
            }
        }
        if (occupied <= 9) {
            grant(player, "personal/light_pack_credits");
        }
        // Runs the completion scan at once, so the new credit awards can count toward all_mod
        // without waiting for the periodic scan.
        awardCompletionMilestones(player);
    }

    /**
     * Counts only advancements with a display. all_vanilla needs exactly 126 displayed minecraft
     * advancements loaded and every one done, so any other count never grants it. Mod advancements
     * count only under journey/ and when countsForModCompletion accepts them.
     */
    private static void awardCompletionMilestones(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        boolean allVanilla = true;
        int visibleVanilla = 0;
        boolean allMod = true;
        int countedMod = 0;
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            if (holder.value().display().isEmpty()) {
                continue;
            }
            Identifier id = holder.id();
            if ("minecraft".equals(id.getNamespace())) {
                visibleVanilla++;
                allVanilla &= isDone(player, holder);
            } else if ("braritec_rpg".equals(id.getNamespace())
                    && id.getPath().startsWith(PREFIX)
                    && countsForModCompletion(id.getPath())) {
                countedMod++;
                allMod &= isDone(player, holder);
            }
        }
        if (visibleVanilla == 126 && allVanilla) {
            grant(player, "completion/all_vanilla");
        }
        // countedMod must be positive so an empty set cannot grant all_mod by default.
        if (countedMod > 0 && allMod) {
            grant(player, "completion/all_mod");
        }
        // Reads progress after the grants above, so both completion awards earned in this same
        // call already qualify for absolute_mastery.
        if (isDone(player, "completion/all_vanilla") && isDone(player, "completion/all_mod")) {
            grant(player, "completion/absolute_mastery");
        }
    }

    /**
     * Hub nodes and the three completion awards are excluded, so all_mod never depends on itself
     * or its siblings.
     */
    private static boolean countsForModCompletion(String path) {
        return !path.endsWith("/hub")
                && !path.equals("journey/completion/all_vanilla")
                && !path.equals("journey/completion/all_mod")
                && !path.equals("journey/completion/absolute_mastery");
    }

    private static void thresholds(ServerPlayer player, int value, String prefix, int... thresholds) {
        for (int threshold : thresholds) {
            if (value >= threshold) {
                grant(player, prefix + threshold);
            }
        }
    }

    /**
     * Returns false and logs when the advancement is not loaded, and false when it is already
     * done. Remaining criteria are copied into a list before awarding, because each award shrinks
     * the set being read. Returns true only if at least one criterion was newly awarded.
     */
    public static boolean grant(ServerPlayer player, String path) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(id(path));
        if (holder == null) {
            BraritecRpgMod.LOGGER.error("Falta el avance RPG generado: {}", path);
            return false;
        }
        AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
        if (progress.isDone()) {
            return false;
        }
        boolean changed = false;
        List<String> remaining = new ArrayList<>();
        progress.getRemainingCriteria().forEach(remaining::add);
        for (String criterion : remaining) {
            changed |= player.getAdvancements().award(holder, criterion);
        }
        return changed;
    }

    /**
     * An advancement that is not loaded counts as not done.
     */
    private static boolean isDone(ServerPlayer player, String path) {
        AdvancementHolder holder = player.level().getServer().getAdvancements().get(id(path));
        return holder != null && isDone(player, holder);
    }

    private static boolean isDone(ServerPlayer player, AdvancementHolder holder) {
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Example: "credits" becomes braritec_rpg:journey/credits.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", PREFIX + path);
    }

    private static int customStat(ServerPlayer player, Identifier stat) {
        return player.getStats().getValue(Stats.CUSTOM, stat);
    }

    /**
     * The statistic is read again on every check, so each pass sees the current value.
     */
    private static StatMilestone stat(String path, Identifier stat, int threshold) {
        return new StatMilestone(path, player -> customStat(player, stat), threshold);
    }

    private record StatMilestone(String path, ToIntFunction<ServerPlayer> value, int threshold) {
    }
}
