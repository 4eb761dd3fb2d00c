/*
 * Holds the fixed fishing tables and finds a habitat from the biome at a position. A bait's index
 * in `BAITS` is the id of the species it attracts. Each of the six habitats has two resident
 * species and a weight for the first of them. `choose` combines habitat and bait to pick the
 * species that is caught.
 */
package dev.braritec.rpg.industry.fishing;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class AnglingCatalog {
	public record Species(int id, Item food, int minimum, int maximum) {
		public Component name() {
			return text("species." + id);
		}
	}

	public static final List<Species> SPECIES = List.of(
			new Species(0, Items.SALMON, 18, 55),
			new Species(1, Items.COD, 20, 65),
			new Species(2, Items.COD, 12, 40),
			new Species(3, Items.COD, 25, 90),
			new Species(4, Items.SALMON, 30, 85),
			new Species(5, Items.COD, 25, 95),
			new Species(6, Items.TROPICAL_FISH, 6, 22),
			new Species(7, Items.PUFFERFISH, 8, 30));
	/**
	 * Index i attracts species i, so `bait` and `choose` compare bait indexes straight against
	 * species ids.
	 */
	public static final List<Item> BAITS = List.of(Items.SWEET_BERRIES,
			Items.WHEAT_SEEDS, Items.PUMPKIN_SEEDS, Items.ROTTEN_FLESH,
			Items.GLOW_BERRIES, Items.KELP, Items.SEAGRASS, Items.SPIDER_EYE);
	/**
	 * Row h lists the two species living in habitat h; species 1 and 5 each appear in two
	 * habitats.
	 */
	private static final int[][] POOLS = { { 0, 1 }, { 1, 2 }, { 3, 1 },
			{ 4, 5 }, { 5, 4 }, { 6, 7 } };
	/**
	 * Percent chance that an unbaited catch in habitat h is the first species of its `POOLS` row.
	 */
	private static final int[] WEIGHTS = { 70, 60, 60, 80, 80, 75 };

	public static Component text(String key, Object... args) {
		return Component.translatable("angling.braritec_rpg." + key, args);
	}

	public static Component habitatName(int h) {
		return text("habitat." + h);
	}

	/**
	 * Gives -1 outside the overworld or when the chunk is not loaded.
	 */
	public static int habitat(Level l, BlockPos q) {
		return l.dimension().equals(Level.OVERWORLD) && l.hasChunkAt(q)
				? habitat(l.getBiome(q))
				: -1;
	}

	/**
	 * Order decides ties. Swamps win over cold, so a cold swamp is 2. Cold (base temperature below
	 * 0.3) wins over rivers and oceans, so a frozen river is 3.
	 */
	public static int habitat(Holder<Biome> biome) {
		if (biome.is(Biomes.SWAMP) || biome.is(Biomes.MANGROVE_SWAMP))
			return 2;
		if (biome.value().getBaseTemperature() < 0.3F)
			return 3;
		if (biome.is(BiomeTags.IS_RIVER))
			return 0;
		if (biome.is(Biomes.WARM_OCEAN)
				|| biome.is(Biomes.LUKEWARM_OCEAN)
				|| biome.is(Biomes.DEEP_LUKEWARM_OCEAN))
			return 5;
		return biome.is(BiomeTags.IS_OCEAN) ? 4 : 1;
	}

	public static boolean lives(int habitat, int species) {
		return habitat >= 0 && habitat < 6 && (POOLS[habitat][0] == species
				|| POOLS[habitat][1] == species);
	}

	/**
	 * Counts only a stack with no components beyond the item's defaults, and only when its species
	 * lives in the habitat; otherwise it gives -1.
	 */
	public static int bait(ItemStack stack, int habitat) {
		for (int i = 0; i < BAITS.size(); i++)
			if (stack.is(BAITS.get(i))
					&& lives(habitat, i)
					&& ItemStack.isSameItemSameComponents(stack,
							new ItemStack(BAITS.get(i))))
				return i;
		return -1;
	}

	/**
	 * The habitat must be 0 to 5, since it indexes `POOLS`. Matching bait gives its species 9
	 * times in 10. Otherwise the weight decides: in habitat 0, `nextInt(100)` below 70 gives
	 * species 0, else 1. A bait of -1 never passes `lives`.
	 */
	public static int choose(int habitat, int bait, RandomSource random) {
		if (lives(habitat, bait) && random.nextInt(10) != 0)
			return bait;
		return POOLS[habitat][random
				.nextInt(100) < WEIGHTS[habitat] ? 0 : 1];
	}

	public static boolean nativeFish(ItemStack s) {
		return s.is(Items.COD) || s.is(Items.SALMON)
				|| s.is(Items.TROPICAL_FISH)
				|| s.is(Items.PUFFERFISH);
	}

	/**
	 * Species an assignment in each habitat asks for; a habitat outside 0 to 5 throws.
	 */
	public static int target(int habitat) {
		return new int[] { 0, 2, 3, 4, 5, 6 }[habitat];
	}

	private AnglingCatalog() {
	}
}
