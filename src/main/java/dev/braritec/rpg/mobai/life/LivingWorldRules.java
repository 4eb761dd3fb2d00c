/*
 * Species tables queried by namespaced entity id. Only ids that start with minecraft: are
 * recognised; all other ids, and null, match nothing.
 */
package dev.braritec.rpg.mobai.life;

import java.util.Set;

public final class LivingWorldRules {
	/** Repouso em ticks de jogo: 5 minutos reais. */
	public static final int HUNT_REST_TICKS = 24000 / 4;
	/** Memória curta, suficiente para canalizar uma investigação, não para um rastro infinito. */
	public static final int NOISE_MEMORY_TICKS = 20 * 5;
	/**
	 * Farm animals also count as creeper fleers.
	 */
	private static final Set<String> FARM = Set.of("cow", "sheep", "pig");
	/**
	 * Zombie kinds both investigate noises and get a windup of 6 ticks.
	 */
	private static final Set<String> ZOMBIES = Set.of("zombie", "husk", "drowned", "zombie_villager");
	private LivingWorldRules() {}
	public static boolean farmAnimal(String id) { return FARM.contains(path(id)); }
	public static boolean investigatesNoise(String id) { return ZOMBIES.contains(path(id)); }
	/** Espécies que fogem de creepers. */
	public static boolean fleesCreeper(String id) { return farmAnimal(id) || Set.of("chicken", "rabbit", "villager", "pillager", "vindicator", "evoker", "witch").contains(path(id)); }
	/** Duração da preparação do ataque por espécie. */
	public static int windupTicks(String id) {
		if (ZOMBIES.contains(path(id))) return 6;
		// Species not listed get 0 windup ticks.
		return switch (path(id)) { case "spider", "cave_spider" -> 6; case "vindicator" -> 8; default -> 0; };
	}
	public static boolean naturalPrey(String hunter, String prey) {
		return switch (path(hunter)) {
			// Matching is one-directional: a wolf preys on a fox, but the fox case does not list
			// wolf.
			case "wolf" -> Set.of("sheep", "rabbit", "fox", "llama").contains(path(prey));
			case "fox" -> Set.of("chicken", "rabbit", "cod", "salmon", "tropical_fish", "silverfish", "endermite", "crab").contains(path(prey));
			case "cat", "ocelot" -> Set.of("chicken", "rabbit", "silverfish", "endermite").contains(path(prey));
			case "polar_bear" -> Set.of("cod", "salmon").contains(path(prey));
			default -> false;
		};
	}
	/**
	 * Strips the 10-character minecraft: prefix; any other id maps to an empty string, which is in
	 * no set and hits every default branch.
	 */
	private static String path(String id) { return id != null && id.startsWith("minecraft:") ? id.substring(10) : ""; }
}
