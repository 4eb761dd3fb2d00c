/*
 * Lets other code read a spawner's crafted-spawner state and pause reason; by default it is
 * unpaused, which shows as empty literal text.
 */
package dev.braritec.rpg.industry;

import net.minecraft.network.chat.Component;

/**
 * Crafted-spawner state exposed by spawners.
 */
public interface ManagedSpawner {
	boolean forest$crafted();

	String forest$species();

	int forest$energy();

	boolean forest$refuel();

	/**
	 * Pause reason, or an empty string when not paused.
	 */
	default String forest$pause() {
		return "";
	}

	default Component forest$pauseMessage() {
		return Component.literal(forest$pause());
	}
}
