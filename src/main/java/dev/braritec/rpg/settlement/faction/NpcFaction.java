/*
 * Defines the three service factions, each with a string id, a numeric specialty, a dye color, an
 * icon item and preferred commission types. byId and specialty look factions up, offer steers a
 * generated commission toward the preferred types, and competing decides which pairs are rivals.
 */
package dev.braritec.rpg.settlement.faction;

import dev.braritec.rpg.economy.VillageCommissionCatalog;
import dev.braritec.rpg.economy.VillageCommissionType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public enum NpcFaction {
    WOODLAND("woodland", 0, DyeColor.GREEN, Items.WHEAT,
            List.of(VillageCommissionType.PROVISIONS, VillageCommissionType.RESCUE_VILLAGER)),
    HEARTH("hearth", 1, DyeColor.ORANGE, Items.IRON_INGOT,
            List.of(VillageCommissionType.GOLEM_REPAIR, VillageCommissionType.LIGHT_PATHS)),
    ARCHIVES("archives", 2, DyeColor.BLUE, Items.MAP,
            List.of(VillageCommissionType.LIGHT_PATHS, VillageCommissionType.CLEAR_THREATS));

    public final String id;
    public final int specialty;
    public final DyeColor color;
    public final Item icon;
    public final List<VillageCommissionType> priorities;

    NpcFaction(String id, int specialty, DyeColor color, Item icon,
               List<VillageCommissionType> priorities) {
        this.id = id;
        this.specialty = specialty;
        this.color = color;
        this.icon = icon;
        // Stored as an immutable copy, so later changes to the passed list do not affect the
        // faction.
        this.priorities = List.copyOf(priorities);
    }

    public static Optional<NpcFaction> byId(String id) {
        return Arrays.stream(values()).filter(f -> f.id.equals(id)).findFirst();
    }

    public static Optional<NpcFaction> specialty(int specialty) {
        return Arrays.stream(values()).filter(f -> f.specialty == specialty).findFirst();
    }

    /**
     * Keeps the generated commission when recovery debt is positive or its type is preferred.
     * Otherwise it tries seeds seed+1 onward with zero debt, one fewer attempt than there are
     * commission types, and returns the first preferred one. If none match, it falls back to the
     * original.
     */
    public VillageCommissionCatalog.Blueprint offer(long seed, int recoveryDebt) {
        var original = VillageCommissionCatalog.generate(seed, recoveryDebt);
        if (recoveryDebt > 0 || priorities.contains(original.type())) return original;
        for (int n = 1; n < VillageCommissionType.values().length; n++) {
            var alternative = VillageCommissionCatalog.generate(seed + n, 0);
            if (priorities.contains(alternative.type())) return alternative;
        }
        return original;
    }

    /**
     * Only WOODLAND and HEARTH compete, and only with each other. ARCHIVES never competes, and no
     * faction competes with itself or null.
     */
    public boolean competing(NpcFaction other) {
        return other != null && other != this && this != ARCHIVES && other != ARCHIVES;
    }
}
