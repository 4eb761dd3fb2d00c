/*
 * Turns an explosion into structural damage on a set of targets. Targets whose root is blocked by
 * ColonyCommit are dropped, duplicates are removed by root, and the rest are sorted nearest first.
 * Each target then gets damage units chosen from the explosion source and whether a raid is
 * underway. All destruction runnables are gathered before any of them runs.
 */
package dev.braritec.rpg.demolition;

import dev.braritec.rpg.settlement.colony.ColonyCommit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.vehicle.minecart.MinecartTNT;
import net.minecraft.world.level.ServerExplosion;

public final class StructuralBlast {
	/**
	 * The impact function maps damage units to a runnable that performs the destruction, or to
	 * null when nothing should be destroyed.
	 */
	public record Target(BlockPos root, double distance, boolean entrance, boolean raid,
			IntFunction<Runnable> impact) {
		public Target {
			root = root.immutable();
			Objects.requireNonNull(impact);
		}
	}

	public record Snapshot(Set<BlockPos> protectedPositions, List<Target> targets) {
		public static final Snapshot EMPTY = new Snapshot(Set.of(), List.of());

		public Snapshot {
			protectedPositions = Set.copyOf(protectedPositions);
			targets = List.copyOf(targets);
		}
	}

	/**
	 * Ties on distance are broken by x, then y, then z, so the primary target and the processing
	 * order are deterministic.
	 */
	public static final Comparator<Target> ORDER = Comparator.comparingDouble(Target::distance)
			.thenComparingInt(target -> target.root().getX())
			.thenComparingInt(target -> target.root().getY())
			.thenComparingInt(target -> target.root().getZ());

	public static Target primary(Collection<Target> targets) {
		// Returns null for an empty collection.
		return targets.stream().min(ORDER).orElse(null);
	}

	public static void apply(ServerExplosion explosion, Collection<Target> observed, int defaultUnits) {
		LinkedHashMap<BlockPos, Target> unique = new LinkedHashMap<>();
		for (Target target : observed) {
			if (!ColonyCommit.blocks(explosion.level(), target.root())) {
				// putIfAbsent keeps the first target observed at each root.
				unique.putIfAbsent(target.root(), target);
			}
		}
		List<Target> targets = new ArrayList<>(unique.values());
		targets.sort(ORDER);
		var primed = explosion.getDirectSourceEntity() instanceof PrimedTnt;
		// A TNT minecart counts as TNT for raid detection, but only primed TNT reads per-tier
		// units. Every other source uses defaultUnits.
		var tnt = primed || explosion.getDirectSourceEntity() instanceof MinecartTNT;
		var raid = tnt && targets.stream().anyMatch(Target::raid);
		Target primary = primary(targets);
		// Impacts are computed first and applied afterwards so every target sees the same pre-blast state.
		List<Runnable> destruction = new ArrayList<>();
		for (Target target : targets) {
			int units = primed ? TntCatalog.targetUnits(explosion.getDirectSourceEntity(),
					target.entrance()) : defaultUnits;
			// In a raid only the nearest target takes full damage; otherwise distant targets take half.
			if (raid && target != primary) units = 2;
			else if (!raid && target.distance() > 1.5) {
				// Damage is halved but never drops below 1: 5 units at distance 2 gives 2, and 1
				// unit stays 1. Non-primary raid targets always take a fixed 2.
				units = Math.max(1, units / 2);
			}
			Runnable destroy = target.impact().apply(units);
			if (destroy != null) destruction.add(destroy);
		}
		destruction.forEach(Runnable::run);
	}

	private StructuralBlast() {}
}
