/*
 * Decides and records which profession a colony villager practises and how skilled it is, stored
 * as string and number entries in the ColonyTown keyed by the villager's UUID. vocation resolves
 * and caches the profession, work and level turn work counters into a level capped at 50, and
 * eligible gates crafting jobs on that level. reserve lets a permitted manager fix the vocation,
 * and moving copies the entries when a villager changes town. Each write marks the shared
 * ColonyState dirty so it is saved.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.mastery.MasterRules;
import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionServices;
import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;

public final class MasterVocations {

    /**
     * Every path except the saved one writes its result back under the vocation key, so later
     * calls return it directly.
     */
    public static Profession vocation(Villager resident,
                                      dev.braritec.rpg.settlement.colony
                                              .ColonyTown town) {
        /* A saved vocation wins, then one recorded in any town; otherwise the
          profession with the most completed work, else the native job. */
        String key = "vocation/" + resident.getUUID();
        Profession saved = Profession.byId(town.string(key));
        if (saved != null) {
            return saved;
        }

        // Scans every town, including the current one already checked, and copies the first
        // recorded vocation found into this town.
        for (ColonyTown previous : ColonyState.get(resident
                        .level()
                        .getServer())
                .towns
                .values()) {
            Profession earlier =
                    Profession.byId(previous.string(key));
            if (earlier != null) {
                town.strings.put(
                        key,
                        earlier.getSerializedName());
                ColonyState.get(resident
                                .level()
                                .getServer())
                        .setDirty();
                return earlier;
            }
        }

        // Native villager professions map to game professions; any other picks one
        // deterministically from the UUID hash, with floorMod keeping the index non-negative for
        // negative hashes.
        Profession profession =
                switch (resident.getVillagerData()
                        .profession()
                        .unwrapKey()
                        .orElseThrow()
                        .identifier()
                        .getPath()) {
                    case "farmer" -> Profession.AGRICULTURE;
                    case "fisherman" -> Profession.FISHING;
                    case "butcher" -> Profession.COOKING;
                    case "armorer", "weaponsmith", "toolsmith" ->
                            Profession.SMITHING;
                    case "mason" -> Profession.CONSTRUCTION;
                    case "fletcher" -> Profession.WOODWORKING;
                    case "shepherd", "leatherworker" ->
                            Profession.TAILORING;
                    case "librarian" -> Profession.SCRIBING;
                    case "cartographer" ->
                            Profession.EXPLORATION;
                    case "cleric" -> Profession.ALCHEMY;
                    default -> Profession.values()[Math.floorMod(
                            resident.getUUID().hashCode(),
                            Profession.values().length)];
                };
        // The native job is replaced only by a profession with a strictly larger positive
        // completed count; ties keep the earlier profession in enum order, and with no completed
        // work the native job stays.
        Profession best = profession;
        long work = -1L;
        for (Profession candidate : Profession.values()) {
            long actual =
                    town.number("completed/"
                            + resident.getUUID()
                            + "/"
                            + candidate
                            .getSerializedName());
            if (actual > work && actual > 0L) {
                work = actual;
                best = candidate;
            }
        }
        town.strings.put(
                key,
                best.getSerializedName());
        ColonyState.get(resident
                        .level()
                        .getServer())
                .setDirty();
        return best;
    }

    /**
     * Total experience is the sum of the master work and completed job counters for this vocation.
     */
    public static long work(ColonyTown town,
                            Villager resident,
                            Profession vocation) {
        return town.number("master_work/"
                        + resident.getUUID()
                        + "/"
                        + vocation.getSerializedName())
                + town.number("completed/"
                + resident.getUUID()
                + "/"
                + vocation.getSerializedName());
    }

    /**
     * Level is 1 plus the floor of sqrt(work) times the growth rule, capped at 50; e.g. with
     * growth 2, work 100 gives 1 + floor(10 * 2) = 21, and no work gives 1.
     */
    public static int level(ColonyTown town,
                            Villager resident,
                            Profession vocation) {
        return Math.min(
                50,
                1 + (int) Math.floor(Math.sqrt(Math.max(
                        0L,
                        work(town, resident, vocation)))
                        * MasterRules.get()
                        .workLevelGrowth()));
    }

    /**
     * Jobs MasterWork does not handle, and returning jobs, are always allowed; otherwise the town
     * must allow crafting, the recipe must map to a service of this villager's vocation, and the
     * service level must not exceed the larger of the apprentice level and the villager's level.
     */
    public static boolean eligible(ColonyTown town,
                                   Villager resident,
                                   dev.braritec.rpg.settlement.colony
                                           .ColonyWork job) {
        if (!MasterWork.handles(job)) {
            return true;
        }
        if (MasterWork.returning(job)) {
            return true;
        }
        ProfessionServices.Service service =
                MasterWork.service(job.recipe());
        return town.charter.activities()
                .contains("crafting")
                && service != null
                && vocation(resident, town)
                == service.profession()
                && service.level()
                <= Math.max(
                MasterRules.get()
                        .apprenticeServiceLevel(),
                level(town,
                        resident,
                        service.profession()));
    }

    /**
     * Sets a villager's vocation on a player's request; refused for a null vocation, a baby, a
     * player who may not manage the town or lacks civic permission, a distance over 8 blocks, a
     * villager currently working, or a town whose commit is locked.
     */
    public static boolean reserve(ServerPlayer player,
                                  dev.braritec.rpg.settlement.colony
                                          .ColonyTown town,
                                  Villager resident,
                                  Profession vocation) {
        if (vocation == null
                || resident.isBaby()
                || !ColonyRuntime.mayManage(
                player,
                town.charter.town())
                || !CivicRuntime
                .allowed(
                        player,
                        resident.blockPosition(),
                        false)
                || player.distanceToSqr(resident)
                > 64.0D
                || ColonyExecution.working(
                town,
                resident)
                || ColonyCommit.locked(
                player.level()
                        .getServer(),
                town.charter.town())) {
            return false;
        }
        town.strings.put(
                "vocation/"
                        + resident.getUUID(),
                vocation.getSerializedName());
        ColonyState.get(player.level()
                        .getServer())
                .setDirty();
        return true;
    }

    /**
     * All mastery texts share the mastery.braritec_rpg. prefix in their translation keys.
     */
    public static Component text(String key,
                                 Object... args) {
        return Component.translatable(
                "mastery.braritec_rpg."
                        + key,
                args);
    }

    /**
     * Nothing happens for an empty source, a null destination, the same town, or a source town
     * that no longer exists.
     */
    public static void moving(Villager resident,
                              String source,
                              dev.braritec.rpg.settlement.colony
                                      .ColonyTown destination) {
        if (source.isEmpty()
                || destination == null
                || source.equals(
                destination.charter.town())) {
            return;
        }
        ColonyTown previous =
                ColonyState.get(resident.level()
                                .getServer())
                        .town(source);
        if (previous == null) {
            return;
        }
        String key =
                "vocation/" + resident.getUUID();
        // An empty vocation in the source is not copied, so the destination's own entry is kept.
        if (!previous.string(key).isEmpty()) {
            destination.strings.put(
                    key,
                    previous.string(key));
        }
        for (Profession profession :
                Profession.values()) {
            for (String prefix : List.of(
                    "master_work/",
                    "completed/")) {
                String work =
                        prefix
                                + resident.getUUID()
                                + "/"
                                + profession
                                .getSerializedName();
                long real =
                        previous.number(work);
                // Counters only grow: the destination keeps whichever value is larger, so a
                // villager moving back and forth never loses work; the source entries are left in
                // place.
                if (real > destination.number(work)) {
                    destination.numbers.put(
                            work,
                            real);
                }
            }
        }
        ColonyState.get(resident.level()
                        .getServer())
                .setDirty();
    }

    /**
     * Shows vocation, level and raw work; because it goes through vocation, calling it may also
     * store a newly resolved vocation.
     */
    public static Component summary(Villager resident,
                                    dev.braritec.rpg.settlement.colony
                                            .ColonyTown town) {
        Profession vocation =
                vocation(resident, town);
        return text(
                "vocation",
                Component.translatable(
                        vocation.translationKey()),
                level(town, resident, vocation),
                work(town, resident, vocation));
    }

    private MasterVocations() {
    }
}
