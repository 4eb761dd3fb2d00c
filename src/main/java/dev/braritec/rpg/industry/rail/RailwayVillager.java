/*
 * Defines the railway worker job in the braritec_rpg namespace: a desk block, a point-of-interest
 * type built from every state of that block, and a villager profession whose trades come from the
 * railway/level_1 to level_5 trade sets. bindPoiStates links the desk states to that POI in the
 * global state lookup. mayUse and workplace decide whether a villager's remembered job site is a
 * desk it is allowed to use, based on land claims and colony permissions.
 */
package dev.braritec.rpg.industry.rail;

import com.google.common.collect.ImmutableSet;

import dev.braritec.rpg.creature.CreatureAccess;
import dev.braritec.rpg.creature.mixin.RailwayPoiAccess;
import dev.braritec.rpg.permissions.BasePlatform;
import dev.braritec.rpg.settlement.colony.ColonyRuntime;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class RailwayVillager {
    public static final String DESK = "railway_signal_desk";
    public static final String JOB = "railway_worker";
    /**
     * All railway ids share the braritec_rpg namespace; id("railway/level_2") gives
     * braritec_rpg:railway/level_2.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", path);
    }
    /**
     * POI and PROFESSION share the path railway_worker but live in different registries, so the
     * keys do not clash.
     */
    public static final ResourceKey<PoiType> POI = ResourceKey.create(
            Registries.POINT_OF_INTEREST_TYPE, id(JOB));
    public static final ResourceKey<VillagerProfession> PROFESSION = ResourceKey.create(
            Registries.VILLAGER_PROFESSION, id(JOB));

    /**
     * Looks the block up in the registry on every call rather than caching it.
     */
    public static Block desk() {
        return BuiltInRegistries.BLOCK.getValue(id(DESK));
    }

    public static PoiType poi() {
        // All block states of the desk count as the workplace, with one ticket (one villager at a
        // time) and a valid range of 1.
        return new PoiType(Set.copyOf(desk().getStateDefinition().getPossibleStates()), 1, 1);
    }

    /**
     * Maps profession levels 1 to 5 to trade set keys. Both the workplace and acquisition
     * predicates accept only the railway POI. There are no requested items or secondary blocks,
     * and the comparator click serves as the work sound.
     */
    public static VillagerProfession profession() {
        var trades = new Int2ObjectOpenHashMap<ResourceKey<TradeSet>>();
        for (int level = 1; level <= 5; level++) {
            trades.put(level, ResourceKey.create(Registries.TRADE_SET,
                    id("railway/level_" + level)));
        }
        return new VillagerProfession(
                Component.translatable("entity.minecraft.villager.braritec_rpg." + JOB),
                workplace -> workplace.is(POI),
                acquisition -> acquisition.is(POI),
                ImmutableSet.of(),
                ImmutableSet.of(),
                SoundEvents.COMPARATOR_CLICK,
                trades);
    }

    /**
     * Requires the POI to be registered already, since getOrThrow throws otherwise. A state owned
     * by another POI throws before anything is bound. States with no owner are collected first and
     * passed to RailwayPoiAccess in a single call, so no partial binding happens on a conflict.
     */
    public static void bindPoiStates() {
        var holder = BuiltInRegistries.POINT_OF_INTEREST_TYPE.getOrThrow(POI);
        var missing = new HashSet<BlockState>();
        for (BlockState state : holder.value().matchingStates()) {
            var owner = PoiTypes.forState(state);
            if (owner.isEmpty()) {
                missing.add(state);
            } else if (!owner.get().is(POI)) {
                throw new IllegalStateException(
                        "Railway workplace state belongs to another POI: " + state);
            }
        }
        if (!missing.isEmpty()) {
            RailwayPoiAccess.forest$states(holder, Set.copyOf(missing));
        }
    }

    public static boolean railway(Villager villager) {
        return villager.getVillagerData().profession().is(PROFESSION);
    }

    /**
     * Fails outside a server level, for a station in another dimension, for an unloaded chunk, or
     * when the block there is no longer a desk. Unclaimed land defers to CreatureAccess with a
     * null argument. Claimed land requires the villager's town to exist, have an enabled charter
     * and be permitted at that position.
     */
    public static boolean mayUse(Villager villager, GlobalPos station) {
        if (!(villager.level() instanceof ServerLevel level)
                || !station.dimension().equals(level.dimension())
                || !level.hasChunkAt(station.pos())
                || !level.getBlockState(station.pos()).is(desk())) {
            return false;
        }
        var claim = BasePlatform.at(level, station.pos(), false);
        if (claim == null) {
            return CreatureAccess.allows(level, station.pos(), null);
        }
        var town = ColonyRuntime.town(villager);
        return town != null && town.charter.enabled()
                && ColonyRuntime.permitted(level, town, station.pos(), false);
    }

    /**
     * A villager with no JOB_SITE memory has no workplace. Otherwise the remembered site must pass
     * mayUse.
     */
    public static boolean workplace(Villager villager) {
        return villager.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                .filter(station -> mayUse(villager, station)).isPresent();
    }

    private RailwayVillager() {
    }
}
