/*
 * Registers, only once, a default-component hook that applies
 * EquipmentProgression.vanillaOverrides to every item for which it returns a non-empty result. It
 * then logs that the integration is active.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.item.v1.DefaultItemComponentEvents;

public final class VanillaEquipmentRebalance {
    private static boolean initialized;

    private VanillaEquipmentRebalance() {}

    public static synchronized void initialize() {
        if (initialized) return;
        initialized = true;
        DefaultItemComponentEvents.MODIFY.register(context -> context.modify(
                item -> !EquipmentProgression.vanillaOverrides(item).isEmpty(),
                (builder, item) -> builder.addAll(EquipmentProgression.vanillaOverrides(item))));
        BraritecRpgMod.LOGGER.info("Equipo vanilla integrado en la progresion cerrada madera-netherita.");
    }
}
