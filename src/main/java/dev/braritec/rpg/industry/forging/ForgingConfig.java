/*
 * Holds forging balance for exactly seven materials and loads it once per server from
 * config/forest-forging.json through ProgressBalanceSettings.forging. Values are checked on
 * construction; a failed load is logged and cached as an empty Optional.
 */
package dev.braritec.rpg.industry.forging;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;

import org.slf4j.LoggerFactory;

/** Validated immutable balance values. */
public record ForgingConfig(Map<String, Material> materials) {
	public record Material(int speed, int fuel, int wear, int experience) {
		/**
		 * Accepted ranges are speed 100–400, fuel 100–200, wear 1–300 and experience 25–200, all
		 * percentages that callers divide by 100.
		 */
		public Material {
			if (speed < 100 || speed > 400 || fuel < 100 || fuel > 200
					|| wear < 1 || wear > 300 || experience < 25 || experience > 200) {
				throw new IllegalArgumentException("Forging material bounds");
			}
		}
	}

	public static final ForgingConfig DEFAULT = new ForgingConfig(Map.of(
			"copper", new Material(110, 100, 140, 100),
			"bronze", new Material(125, 105, 115, 100),
			"iron", new Material(145, 110, 100, 100),
			"steel", new Material(170, 115, 80, 100),
			"diamond", new Material(200, 120, 65, 90),
			"obsidian", new Material(225, 125, 50, 88),
			"netherite", new Material(250, 130, 35, 85)));

	public ForgingConfig(Map<String, Material> materials) {
		// The key set must be exactly these seven materials and no value may be null; the map is
		// then copied into an unmodifiable one.
		if (materials == null || !materials.keySet().equals(Set.of("copper", "bronze", "iron", "steel",
				"diamond", "obsidian", "netherite")) || materials.values().stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("Seven forging materials required");
		}
		materials = Map.copyOf(materials);
		this.materials = materials;
	}

	/**
	 * Keys are held weakly, so a discarded server drops its entry; a failed load stays cached as
	 * empty until clear() is called for that server.
	 */
	private static final Map<MinecraftServer, Optional<ForgingConfig>> CACHE = new WeakHashMap<>();

	public static Optional<ForgingConfig> get(MinecraftServer server) {
		return CACHE.computeIfAbsent(server, s -> {
			try {
				return Optional.of(ProgressBalanceSettings.forging(s.getFile("config/forest-forging.json")));
			} catch (Exception invalid) {
				LoggerFactory.getLogger("ForestForging").error(
						"Forging paused: original invalid configuration retained ({})",
						invalid.getClass().getSimpleName());
				return Optional.empty();
			}
		});
	}

	public static void clear(MinecraftServer server) { CACHE.remove(server); }
}
