/*
 * Thin bridge for bestiary constructs: discover forwards each server tick to the shared creature
 * discovery logic, and describe sends a player one chat line built from the kind's translated name
 * and detail text.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.creature.CreatureDiscovery;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class BestiaryDiscovery {
	private BestiaryDiscovery() {}

	public static void discover(Mob creature, ServerLevel level) { CreatureDiscovery.tick(creature, level);
	}

	public static void describe(ServerPlayer player, BestiaryKind kind) {
		MutableComponent name = Component.translatable("entity.braritec_rpg." + kind.id);
		Component detail = Component.translatable("bestiary.braritec_rpg." + kind.id + ".detail");
		player.sendSystemMessage(name.append(": ").append(detail));
	}
}
