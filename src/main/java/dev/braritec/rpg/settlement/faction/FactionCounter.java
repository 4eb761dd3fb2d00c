/*
 * Manages a settlement's faction counter, a depot store whose id is kept under KEY in the town's
 * strings map. physical is the shared test that a store is a live depot block bound to this town.
 * candidate picks the nearest such depot for a manager, and publish and revoke write or remove the
 * key through ColonyCommit. natural assigns a counter automatically, and store turns the recorded
 * id back into a store that still passes physical. staff decides whether a villager may serve at
 * that counter for a given faction.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.settlement.CivicRole;
import dev.braritec.rpg.settlement.CivicRuntime;
import dev.braritec.rpg.settlement.colony.ColonyCommerce;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.colony.ColonyDepotEntity;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;
import dev.braritec.rpg.settlement.colony.ColonyState;
import dev.braritec.rpg.settlement.colony.ColonyStore;
import dev.braritec.rpg.settlement.colony.ColonyTown;

import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;

/** Physical counter only. Inventory-only access never qualifies. */
public final class FactionCounter {
    public static final String KEY = "faction/counter";
    private FactionCounter() {}

    /**
     * The depot must be within 6 blocks of both the bell and the player, pass physical, and allow
     * the player to use it. The one nearest the player wins, and the result is null when none
     * qualifies.
     */
    public static ColonyStore candidate(ServerPlayer player, ColonyTown town) {
        if (!FactionAffiliation.manager(player, town)) return null;
        return town.stores.values().stream().filter(s -> s.pos.distSqr(town.charter.center()) <= 36
                && s.pos.distToCenterSqr(player.position()) <= 36
                && physical(player.level(), town, s) && CivicRuntime.allowed(player, s.pos, true))
                .min(Comparator.comparingDouble(s -> s.pos.distToCenterSqr(player.position())))
                .orElse(null);
    }
    /**
     * Beyond a loaded chunk, the right dimension and a charter listing, the block entity must be
     * bound to this store's id, town and owner, and must return this very store object.
     */
    public static boolean physical(ServerLevel level, ColonyTown town, ColonyStore store) {
        return town != null && store != null && !store.retired && level.hasChunkAt(store.pos)
                && town.charter.dimension().equals(level.dimension().identifier().toString())
                && town.charter.stores().contains(store.pos)
                && ColonyRuntime.permitted(level, town, store.pos, false)
                && level.getBlockEntity(store.pos) instanceof ColonyDepotEntity be
                && (be.binding.equals(store.id) && be.town.equals(town.charter.town())
                && be.owner.equals(town.charter.owner()) && be.store() == store);
    }
    public static ColonyStore store(ServerLevel level, ColonyTown town) {
        // If the recorded depot no longer passes physical, the result is null, so callers do not
        // get an outdated counter.
        ColonyStore store = town == null ? null : town.stores.get(town.string(KEY));
        return physical(level, town, store) ? store : null;
    }

    public static boolean publish(ServerPlayer player, String key, String expected) {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(key);
        ColonyStore store = candidate(player, town);
        // expected must equal the id of the depot that is nearest right now, so a different depot
        // chosen in between makes publish fail. When strings already hold 8,192 entries, an
        // existing KEY can be overwritten but a new one cannot be added.
        if (town == null || store == null || !store.id.equals(expected)
                || FactionConfig.get(player.level().getServer()).filter(FactionConfig::enabled).isEmpty()
                || FactionAffiliation.inspect(town).invalid()
                || town.strings.size() >= 8_192 && !town.strings.containsKey(KEY)
                || ColonyCommit.locked(player.level().getServer(), key)
                || ColonyCommerce.locked(player.level().getServer(), key)) return false;
        ColonyTown after = ColonyCommit.copy(player.level(), town);
        after.strings.put(KEY, store.id);
        return ColonyCommit.begin(player.level(), town, after, List.of());
    }

    public static boolean revoke(ServerPlayer player, String key) {
        ColonyTown town = ColonyState.get(player.level().getServer()).town(key);
        // Checks only manager access and the locks, and commits even when no counter is recorded.
        if (!FactionAffiliation.manager(player, town)
                || ColonyCommit.locked(player.level().getServer(), key)
                || ColonyCommerce.locked(player.level().getServer(), key)) return false;
        ColonyTown after = ColonyCommit.copy(player.level(), town);
        after.strings.remove(KEY);
        return ColonyCommit.begin(player.level(), town, after, List.of());
    }

    /** Assigns an unowned natural settlement's counter to the qualifying depot near the bell with the lowest position. */
    public static boolean natural(ServerLevel level, ColonyTown town) {
        // Requires a natural origin, an owner equal to the fixed constant, no counter yet, a
        // faction already set, enabled config, no locks, and room for one more string.
        if (!town.charter.origin().equals("natural")
                || !town.charter.owner().equals("00000000-0000-0000-0000-000000000000")
                || !town.string(KEY).isEmpty() || FactionAffiliation.inspect(town).faction() == null
                || FactionConfig.get(level.getServer()).filter(FactionConfig::enabled).isEmpty()
                || ColonyCommit.locked(level.getServer(), town.charter.town())
                || ColonyCommerce.locked(level.getServer(), town.charter.town())
                || town.strings.size() >= 8_192) return false;
        // The lowest packed position wins, so the choice does not depend on map iteration order.
        ColonyStore store = town.stores.values().stream()
                .filter(s -> physical(level, town, s) && s.pos.distSqr(town.charter.center()) <= 36)
                .min(Comparator.comparingLong(s -> s.pos.asLong())).orElse(null);
        if (store == null) return false;
        ColonyTown after = ColonyCommit.copy(level, town);
        after.strings.put(KEY, store.id);
        return ColonyCommit.begin(level, town, after, List.of());
    }

    public static boolean staff(ServerPlayer player, ColonyTown town,
                                Villager villager, NpcFaction faction) {
        // The villager must be an adult in the same level, alive, awake, not riding, and at least
        // at half health (10 of 20). It must not be poisoned, must be level 2 or higher, a citizen
        // of this town, not already in town.live(), and not trading with another player. The town
        // must not be under attack.
        if (town == null || villager == null || faction == null || villager.level() != player.level()
                || !villager.isAlive() || villager.isBaby() || villager.isSleeping()
                || villager.isPassenger() || villager.getHealth() < villager.getMaxHealth() * .5F
                || villager.hasEffect(MobEffects.POISON) || villager.getVillagerData().level() < 2
                || CivicRuntime.identity(villager).role() != CivicRole.CITIZEN
                || ColonyRuntime.town(villager) != town || town.number("under_attack") > 0
                || town.live().stream().anyMatch(w -> w.worker().equals(villager.getUUID().toString()))
                || villager.getTradingPlayer() != null && villager.getTradingPlayer() != player) return false;
        // Throws if the profession holder has no registry key.
        String job = villager.getVillagerData().profession().unwrapKey().orElseThrow()
                .identifier().getPath();
        boolean correct = switch (faction) {
            case WOODLAND -> Set.of("farmer", "fisherman", "butcher").contains(job);
            case HEARTH -> Set.of("armorer", "toolsmith", "weaponsmith").contains(job);
            case ARCHIVES -> Set.of("librarian", "cartographer").contains(job);
        };
        // The job site must be in the same dimension, within 6 blocks of the villager, loaded,
        // permitted, and still a point of interest for this profession. The villager and the
        // player must each be within 4 blocks of the other and of the counter (6 blocks for the
        // player to the counter). The player also needs line of sight and permission at both
        // spots.
        GlobalPos site = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE).orElse(null);
        ColonyStore counter = store(player.level(), town);
        return correct && site != null && site.dimension().equals(player.level().dimension())
                && site.pos().distSqr(villager.blockPosition()) <= 36
                && player.level().hasChunkAt(site.pos())
                && ColonyRuntime.permitted(player.level(), town, site.pos(), false)
                && PoiTypes.forState(player.level().getBlockState(site.pos())).filter(
                villager.getVillagerData().profession().value().heldJobSite()).isPresent()
                && counter != null
                && counter.pos.distToCenterSqr(villager.position()) <= 16
                && player.distanceToSqr(villager) <= 16
                && counter.pos.distToCenterSqr(player.position()) <= 36
                && player.hasLineOfSight(villager)
                && CivicRuntime.allowed(player, villager.blockPosition(), false)
                && CivicRuntime.allowed(player, counter.pos, false);
    }
}
