/*
 * Names and builds the tiered infrastructure blocks and items, and maps each one to the upgrade
 * station tier needed to make it. Every id is a fortification tier id plus a fixed suffix, so
 * required can work backwards from an id by rebuilding each tier's names. blocks and items give
 * the full id lists. Ladders skip wood, glass and batons cover every tier, and buckets cover only
 * the five listed tiers.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.fortification.FortificationCatalog;
import dev.braritec.rpg.fortification.FortificationTier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;

/**
 * Tiered ladders, reinforced glass, reservoir buckets, command batons and the
 * arcane herding core.
 */
public final class InfrastructureCatalog {
	/**
	 * Every tier except wood has a ladder.
	 */
	public static final List<FortificationTier> LADDERS = FortificationCatalog.TIERS.stream()
			.filter(tier -> tier != FortificationTier.WOOD)
			.toList();

	public static String ladder(FortificationTier tier) { return tier.id + "_ladder"; }

	public static String glass(FortificationTier tier) { return tier.id + "_reinforced_glass"; }

	/**
	 * Tiers that have a reservoir bucket.
	 */
	public static final List<FortificationTier> BUCKETS = List.of(
			FortificationTier.STEEL,
			FortificationTier.DIAMOND,
			FortificationTier.OBSIDIAN,
			FortificationTier.NETHERITE,
			FortificationTier.RESONANT_OBSIDIAN
	);

	public static String bucket(FortificationTier tier) { return tier.id + "_reservoir_bucket"; }

	public static String baton(FortificationTier tier) { return tier.id + "_command_baton"; }

	/**
	 * Bucket capacity: 2 for the first bucket tier, doubling with each further one.
	 */
	public static int capacity(FortificationTier tier) {
		// The list index is the shift count: STEEL gives 2 << 0 = 2, then DIAMOND 4, OBSIDIAN 8,
		// NETHERITE 16 and RESONANT_OBSIDIAN 32.
		return 2 << BUCKETS.indexOf(tier);
	}

	public static Block ladderBlock(FortificationTier tier) {
		// Hardness follows the tier, while blast resistance stays at 6 for every tier.
		return new TierLadderBlock(
				tier,
				BlockBehaviour.Properties.ofFullCopy(Blocks.LADDER)
						.setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(ladder(tier))))
						.strength(tier.hardness, 6.0f)
		);
	}

	public static Block glassBlock(FortificationTier tier) {
		return new TierGlassBlock(
				tier,
				BlockBehaviour.Properties.ofFullCopy(Blocks.GLASS)
						.setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id(glass(tier))))
						.strength(tier.hardness, 6.0f)
		);
	}

	/**
	 * Upgrade station tier required for the given fortification tier.
	 */
	public static int station(FortificationTier tier) {
		// The switch expression has no default, so a new FortificationTier constant will not
		// compile until it gets a case here.
		return switch (tier) {
			case FRAGILE, WOOD, STONE -> 0;
			case COPPER, GOLD -> 1;
			case BRONZE -> 2;
			case IRON -> 3;
			case STEEL -> 4;
			case DIAMOND -> 5;
			case OBSIDIAN -> 6;
			case NETHERITE, RESONANT_OBSIDIAN -> 7;
		};
	}

	/**
	 * Arcane Herding Core: immovable, glowing and hard to break.
	 */
	public static Block herdingCore() {
		// Crying obsidian behaviour with strength 70, light level 7 in every state, and no moving
		// by pistons.
		return new HerdingCoreBlock(
				BlockBehaviour.Properties.ofFullCopy(Blocks.CRYING_OBSIDIAN)
						.setId(ResourceKey.create(Registries.BLOCK, IndustryCatalog.id("arcane_herding_core")))
						.strength(70.0f, 6.0f)
						.lightLevel(state -> 7)
						.pushReaction(PushReaction.IMMOVEABLE)
		);
	}

	public static int required(String id) {
		if (id.equals("arcane_herding_core")) {
			// The core needs station 7, the same as the NETHERITE and RESONANT_OBSIDIAN tiers.
			return 7;
		}

		// Matching runs over every tier, so a tier's ladder, glass, bucket or baton id all give
		// that tier's station.
		for (final var tier : FortificationCatalog.TIERS) {
			if (
					id.equals(ladder(tier))
							|| id.equals(glass(tier))
							|| id.equals(bucket(tier))
							|| id.equals(baton(tier))
			) {
				return station(tier);
			}
		}

		// -1 marks an id that is neither the core nor a tiered item.
		return -1;
	}

	public static List<String> blocks() {
		final var ids = new ArrayList<String>();
		ids.add("arcane_herding_core");
		LADDERS.forEach(tier -> ids.add(ladder(tier)));
		FortificationCatalog.TIERS.forEach(tier -> ids.add(glass(tier)));
		// List.copyOf returns an unmodifiable list.
		return List.copyOf(ids);
	}

	public static List<String> items() {
		// Starts from blocks(), so every block id is also an item id.
		final var ids = new ArrayList<>(blocks());
		BUCKETS.forEach(tier -> ids.add(bucket(tier)));
		FortificationCatalog.TIERS.forEach(tier -> ids.add(baton(tier)));
		return List.copyOf(ids);
	}

	private InfrastructureCatalog() {}
}
