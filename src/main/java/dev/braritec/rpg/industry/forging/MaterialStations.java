/*
 * Defines the specialist stations: a furnace, smoker, blast furnace and anvil for each
 * IndustryCatalog bench material, each described by a Spec. It creates their blocks and item
 * properties, maps block states and items back to their Spec, and holds the rules used for anvil
 * cost discounts and for refusing crafting upgrades that would consume customised stations.
 */
package dev.braritec.rpg.industry.forging;

import dev.braritec.rpg.enchanting.PreparationGrades;
import dev.braritec.rpg.enchanting.RunicGrades;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.lapidary.FacetItem;
import dev.braritec.rpg.industry.tempering.TemperingService;
import dev.braritec.rpg.repair.AnvilRepairQuote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BlastFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FurnaceBlock;
import net.minecraft.world.level.block.SmokerBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** Immutable industrial specialist families for each bench material. */
public final class MaterialStations {
	public enum Family {
		FURNACE("furnace", Blocks.FURNACE),
		SMOKER("smoker", Blocks.SMOKER),
		BLAST_FURNACE("blast_furnace", Blocks.BLAST_FURNACE),
		ANVIL("anvil", Blocks.ANVIL);

		public final String id;
		/**
		 * Vanilla block whose properties every station of this family copies.
		 */
		public final Block base;
		Family(String id, Block base) { this.id = id; this.base = base; }
	}

	public record Spec(String material, Family family, int tier) {
		public String path() { return material + "_" + family.id; }
		public Identifier id() {
			// The iron anvil is the vanilla minecraft:anvil; every other spec gets an
			// IndustryCatalog id from material_family, such as steel_smoker.
			return family == Family.ANVIL && material.equals("iron")
					? Identifier.withDefaultNamespace("anvil") : IndustryCatalog.id(path());
		}
		/**
		 * False only for the iron anvil, which is the vanilla block and so is never registered
		 * again.
		 */
		public boolean register() { return !id().getNamespace().equals("minecraft"); }
		/**
		 * Always the built-in defaults, not the values loaded for a server.
		 */
		public ForgingConfig.Material balance() { return ForgingConfig.DEFAULT.materials().get(material); }
	}

	/**
	 * Bench-major order: each bench contributes a furnace, smoker, blast furnace and anvil, in
	 * enum order.
	 */
	public static final List<Spec> ALL = IndustryCatalog.BENCHES.stream().flatMap(b -> Arrays.stream(Family.values())
			.map(f -> new Spec(b.material(), f, b.tier()))).toList();

	public static Spec of(BlockState state) {
		Identifier key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
		// Linear search by registry key; returns null for any block that is not a station, while
		// the vanilla anvil matches the iron anvil spec.
		return ALL.stream().filter(s -> s.id().equals(key)).findFirst().orElse(null);
	}
	public static Spec of(ItemStack stack) {
		return stack.getItem() instanceof BlockItem item ? of(item.getBlock().defaultBlockState()) : null;
	}
	public static BlockState poiBase(BlockState state) {
		Spec s = of(state);
		// Only smokers and blast furnaces map to a vanilla state; furnaces, anvils and
		// non-stations give null.
		return s == null ? null : s.family() == Family.SMOKER ? Blocks.SMOKER.defaultBlockState()
				: s.family() == Family.BLAST_FURNACE ? Blocks.BLAST_FURNACE.defaultBlockState() : null;
	}
	public static boolean typeCompatible(Object type, BlockState state) {
		Spec s = of(state);
		// Compares the block entity type's key with minecraft:<family id>, so a copper furnace
		// accepts minecraft:furnace and anvils never match. The argument must be a
		// BlockEntityType, or the cast throws.
		return s != null && s.family() != Family.ANVIL && Objects.equals(
				BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey((BlockEntityType<?>) type),
				Identifier.withDefaultNamespace(s.family().id));
	}
	public static Block block(Spec spec) {
		var properties = BlockBehaviour.Properties.ofFullCopy(spec.family().base)
				.setId(ResourceKey.create(Registries.BLOCK, spec.id()));
		return switch (spec.family()) {
			case FURNACE -> new FurnaceBlock(properties);
			case SMOKER -> new SmokerBlock(properties);
			case BLAST_FURNACE -> new BlastFurnaceBlock(properties);
			case ANVIL -> new MaterialAnvilBlock(properties);
		};
	}

	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("forging.braritec_rpg." + key, args);
	}

	/** True only when vanilla's flat ingredient discount is deliberately safe. */
	public static boolean discountCompatible(ItemStack first, ItemStack second) {
		// Rejects runic, preparation and tempering operations and an empty first slot; otherwise
		// allows an empty second slot, an enchanted book, two of the same damageable item, or a
		// pure repair whose material is not a FacetItem.
		return !RunicGrades.operation(first, second) && !PreparationGrades.operation(first, second)
				&& !TemperingService.operation(first, second) && !first.isEmpty() && (second.isEmpty()
						|| second.is(Items.ENCHANTED_BOOK)
						|| first.isDamageableItem() && first.is(second.getItem())
						|| AnvilRepairQuote.isPureRepair(first, second)
								&& !(second.getItem() instanceof FacetItem));
	}

	public static int discountedCost(int cost, int percent) {
		// Rounds cost × percent / 100 up, with a floor of 1 for positive costs; zero or negative
		// costs pass through unchanged. Example: cost 7 at 85 percent gives (595 + 99) / 100 = 6.
		// The long product avoids overflow, and toIntExact throws if the result does not fit an
		// int.
		return cost <= 0 ? cost : Math.max(1, Math.toIntExact(((long) cost * percent + 99L) / 100L));
	}

	public static Item.Properties properties(Spec spec) {
		ForgingConfig.Material b = spec.balance();
		ArrayList<Component> lines = new ArrayList<>();
		// Lore shows default values: wear and experience for anvils, speed and fuel for the other
		// families, each over 100, so a steel furnace reads 1.7 and 1.15.
		lines.add(text(spec.family() == Family.ANVIL ? "anvil_reference_rates" : "reference_rates",
				spec.family() == Family.ANVIL ? b.wear() / 100.0 : b.speed() / 100.0,
				spec.family() == Family.ANVIL ? b.experience() / 100.0 : b.fuel() / 100.0));
		lines.add(text("read_actual_rates"));
		lines.add(text("upgrade_empty"));
		var properties = IndustryCatalog.properties(spec.path()).useBlockDescriptionPrefix()
				.component(DataComponents.LORE, new ItemLore(lines));
		return spec.material().equals("netherite") ? properties.fireResistant() : properties;
	}

	public static boolean safeUpgrade(CraftingInput input, ItemStack result) {
		// Results that are not stations are never restricted. For a station result, every furnace
		// or anvil block item in the grid must carry no component changes, or the recipe is
		// refused.
		if (of(result) == null) return true;
		return input.items().stream().filter(s -> {
			var type = s.getItem();
			return type instanceof BlockItem b && (b.getBlock() instanceof AbstractFurnaceBlock
					|| b.getBlock() instanceof AnvilBlock);
		}).allMatch(s -> s.getComponentsPatch().isEmpty());
	}

	private MaterialStations() {}
}
