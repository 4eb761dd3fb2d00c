/*
 * Describes the crafts a colony can make and turns one into a concrete crafting grid, checked
 * against the server's own recipes. Each Design pattern uses single characters that material maps
 * to items, some chosen by what the town's stores hold. requirements counts those items; quote
 * lays them into a grid, checks stock, then looks for a matching CraftingRecipe under a temporary
 * bench tier with no profession context. The recipe list is cached per server and rebuilt when the
 * recipe manager object changes, and clear drops that cache. sameResult compares a later quote
 * with an earlier one.
 */
package dev.braritec.rpg.settlement.colony;

import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.profession.ProfessionRecipes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.BedBlock;

public final class ColonyRecipes {
	/**
	 * A design holds rows of material characters, the expected result item, an int stock and the
	 * colony activity it belongs to. result() replaces the stored item with a registry lookup by
	 * name for certain ids, so designs listed with Items.AIR still yield an item; for example,
	 * ram_head_iron resolves braritec_rpg:ram_head_iron.
	 */
	public record Design(String id, String[] pattern, Item result, int stock, String activity) {
		public Item result() {
			return id.equals("profession_bandage") ? resolve("braritec_rpg:profession_bandage")
				: id.equals("support_catapult") ? resolve("braritec_rpg:electric_support_catapult")
					: id.equals("siege_ram") ? resolve("braritec_rpg:electric_siege_ram")
					: id.startsWith("ram_head_") ? resolve("braritec_rpg:" + id)
						: id.equals("mooring_bolt") ? resolve("braritec_rpg:mooring_bolt")
					: id.equals("depot") ? resolve("braritec_rpg:community_depot")
						: id.equals("retort") ? resolve("braritec_rpg:linked_copper_retort")
					: Set.of("garden_stew", "fishermans_chowder", "berry_porridge", "country_breakfast").contains(id)
						? resolve("braritec_rpg:" + id) : result;
		}
	}
	/**
	 * Slots are in row-major order, with EMPTY for blank cells. The record also holds the per-item
	 * cost, the assembled output, the non-empty remainders and the bench tier the quote was
	 * checked at.
	 */
	public record Quote(String id, List<ItemStack> grid, Map<Item, Integer> cost, ItemStack output,
			List<ItemStack> remainders, int tier) {}
	private record Recipes(Object manager, List<CraftingRecipe> recipes) {}
	/**
	 * Keyed weakly by server. Each entry stores the manager it was built from, so a different
	 * manager instance invalidates it.
	 */
	private static final Map<MinecraftServer, Recipes> CACHE = new WeakHashMap<>();
	/**
	 * Pattern letters are resolved by material, and a space means an empty cell. Rows may be
	 * shorter than the widest row; quote pads them with empty cells.
	 */
	public static final List<Design> ALL = List.of(
			new Design("planks", new String[] { "L" }, Items.OAK_PLANKS, 64, "crafting"),
			new Design("sticks", new String[] { "P", "P" }, Items.STICK, 16, "crafting"),
			new Design("wooden_axe", new String[] { "PP ", "PS ", " S " }, Items.WOODEN_AXE, 1, "crafting"),
			new Design("wooden_hoe", new String[] { "PP ", " S ", " S " }, Items.WOODEN_HOE, 1, "crafting"),
			new Design("wooden_pickaxe", new String[] { "PPP", " S ", " S " }, Items.WOODEN_PICKAXE, 1, "crafting"),
			new Design("wooden_shovel", new String[] { "P", "S", "S" }, Items.WOODEN_SHOVEL, 1, "crafting"),
			new Design("wooden_sword", new String[] { "P", "P", "S" }, Items.WOODEN_SWORD, 0, "crafting"),
			new Design("stone_axe", new String[] { "CC ", "CS ", " S " }, Items.STONE_AXE, 1, "crafting"),
			new Design("stone_pickaxe", new String[] { "CCC", " S ", " S " }, Items.STONE_PICKAXE, 1, "crafting"),
			new Design("stone_sword", new String[] { "C", "C", "S" }, Items.STONE_SWORD, 1, "crafting"),
			new Design("bread", new String[] { "WWW" }, Items.BREAD, 16, "cooking"),
			new Design("bowl", new String[] { "P P", " P " }, Items.BOWL, 0, "crafting"),
			new Design("garden_stew", new String[] { "ock", "vh " }, Items.AIR, 0, "cooking"),
			new Design("fishermans_chowder", new String[] { "ofk", "d  " }, Items.AIR, 0, "cooking"),
			new Design("berry_porridge", new String[] { "owb", "y  " }, Items.AIR, 0, "cooking"),
			new Design("country_breakfast", new String[] { "ozr", "k  " }, Items.AIR, 0, "cooking"),
			new Design("sugar", new String[] { "A" }, Items.SUGAR, 0, "cooking"),
			new Design("glass_bottles", new String[] { "G G", " G " }, Items.GLASS_BOTTLE, 0, "crafting"),
			new Design("blaze_powder", new String[] { "X" }, Items.BLAZE_POWDER, 0, "crafting"),
			new Design("gold_nuggets", new String[] { "N" }, Items.GOLD_NUGGET, 0, "crafting"),
			new Design("glistering_melon", new String[] { "nnn", "nmn", "nnn" }, Items.GLISTERING_MELON_SLICE, 0, "crafting"),
			new Design("fermented_spider_eye", new String[] { "esh" }, Items.FERMENTED_SPIDER_EYE, 0, "crafting"),
			new Design("chest", new String[] { "PPP", "P P", "PPP" }, Items.CHEST, 0, "crafting"),
			new Design("table", new String[] { "PP", "PP" }, Items.CRAFTING_TABLE, 1, "crafting"),
			new Design("furnace", new String[] { "CCC", "C C", "CCC" }, Items.FURNACE, 1, "crafting"),
			new Design("door", new String[] { "PP", "PP", "PP" }, Items.OAK_DOOR, 3, "crafting"),
			new Design("bed", new String[] { "EEE", "PPP" }, Items.BED.pick(DyeColor.WHITE), 0, "crafting"),
			new Design("fence", new String[] { "PSP", "PSP" }, Items.OAK_FENCE, 0, "crafting"),
			new Design("slabs", new String[] { "PPP" }, Items.OAK_SLAB, 0, "crafting"),
			new Design("barrel", new String[] { "PVP", "P P", "PVP" }, Items.BARREL, 0, "crafting"),
			new Design("depot", new String[] { "PUP", "UHU", "PUP" }, resolve("braritec_rpg:community_depot"), 0, "crafting"),
			new Design("paper", new String[] { "AAA" }, Items.PAPER, 0, "crafting"),
			new Design("profession_bandage", new String[] { "aaa", "aiy" }, Items.AIR, 0, "crafting"),
			new Design("hay", new String[] { "WWW", "WWW", "WWW" }, Items.HAY_BLOCK, 0, "crafting"),
			new Design("shears", new String[] { " I", "I " }, Items.SHEARS, 1, "crafting"),
			new Design("rod", new String[] { "  S", " SF", "S F" }, Items.FISHING_ROD, 1, "crafting"),
			new Design("chiseled_bookshelf", new String[] { "PPP", "VVV", "PPP" }, Items.CHISELED_BOOKSHELF, 0, "crafting"),
			new Design("bookshelf", new String[] { "PPP", "JJJ", "PPP" }, Items.BOOKSHELF, 0, "crafting"),
			new Design("lectern", new String[] { "VVV", " O ", " V " }, Items.LECTERN, 0, "crafting"),
			new Design("stone_bricks", new String[] { "RR", "RR" }, Items.STONE_BRICKS, 0, "crafting"),
			new Design("brewing_stand", new String[] { " X ", "CCC" }, Items.BREWING_STAND, 0, "crafting"),
			new Design("retort", new String[] { "UGU", "UBU", "TTT" }, resolve("braritec_rpg:linked_copper_retort"), 0, "crafting"),
			new Design("support_catapult", new String[] { "PLP", "LIL", "PEP" }, Items.AIR, 0, "crafting"),
			new Design("siege_ram", new String[] { "PIP", "LEL", "PIP" }, Items.AIR, 0, "crafting"),
			new Design("ram_head_iron", new String[] { "III", " L ", " S " }, Items.AIR, 0, "crafting"),
			new Design("ram_head_netherite", new String[] { "ggg", " L ", " S " }, Items.AIR, 0, "crafting"),
			new Design("ram_head_resonant", new String[] { "QQQ", " L ", " S " }, Items.AIR, 0, "crafting"),
			new Design("mooring_bolt", new String[] { " Iq", " S ", " jF" }, Items.AIR, 0, "crafting"),
			new Design("torch", new String[] { "K", "S" }, Items.TORCH, 8, "crafting"));

	private ColonyRecipes() {}
	public static void clear(MinecraftServer server) { CACHE.remove(server); ColonyLapidary.clear(server); }
	/**
	 * Linear search by id. Returns null for unknown ids, which requirements and quote treat as no
	 * recipe.
	 */
	public static Design design(String id) {
		return ALL.stream().filter(design -> design.id().equals(id)).findFirst().orElse(null);
	}
	public static Item resolve(String id) {
		return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
	}
	/** Registry id of an item as a string. */
	public static String id(Item item) {
		return BuiltInRegistries.ITEM.getKey(item).toString();
	}
	/**
	 * Some letters depend on current stock. C takes whichever of cobblestone, blackstone and cobbled
	 * deepslate is held most, preferring that order on ties, and gives cobbled deepslate even when
	 * none is held; K, f and w prefer their first item whenever any is held. Unknown
	 * characters give AIR, which callers skip.
	 */
	public static Item material(ColonyTown town, char ch) {
		return switch (ch) {
			case 'P' -> available(town, ItemTags.PLANKS, Items.OAK_PLANKS);
			case 'L' -> available(town, ItemTags.LOGS, Items.OAK_LOG);
			case 'C' -> town.count(Items.COBBLESTONE) > 0 && town.count(Items.COBBLESTONE)
					>= Math.max(town.count(Items.BLACKSTONE), town.count(Items.COBBLED_DEEPSLATE)) ? Items.COBBLESTONE
					: town.count(Items.BLACKSTONE) > 0 && town.count(Items.BLACKSTONE) >= town.count(Items.COBBLED_DEEPSLATE)
						? Items.BLACKSTONE : Items.COBBLED_DEEPSLATE;
			case 'S' -> Items.STICK;
			case 'I' -> Items.IRON_INGOT;
			case 'K' -> town.count(Items.CHARCOAL) > 0 ? Items.CHARCOAL : Items.COAL;
			case 'W' -> Items.WHEAT;
			case 'k' -> Items.BAKED_POTATO;
			case 'c' -> Items.CARROT;
			case 'v' -> Items.BEETROOT;
			case 'h' -> Items.BROWN_MUSHROOM;
			case 'r' -> Items.BREAD;
			case 'y' -> Items.HONEY_BOTTLE;
			case 'd' -> Items.DRIED_KELP;
			case 'o' -> Items.BOWL;
			case 'f' -> town.count(Items.COOKED_COD) > 0 ? Items.COOKED_COD : Items.COOKED_SALMON;
			case 'z' -> resolve("braritec_rpg:baked_egg");
			case 'a' -> Items.PAPER;
			case 'i' -> Items.WOOL.pick(DyeColor.WHITE);
			case 'j' -> Items.FEATHER;
			case 'm' -> Items.MELON_SLICE;
			case 'b' -> Items.SWEET_BERRIES;
			case 'q' -> Items.AMETHYST_SHARD;
			case 'O' -> Items.BOOKSHELF;
			case 'J' -> Items.BOOK;
			case 'V' -> available(town, ItemTags.WOODEN_SLABS, Items.OAK_SLAB);
			case 'R' -> Items.STONE;
			case 'U' -> Items.COPPER_INGOT;
			case 'T' -> Items.STONE_BRICKS;
			case 'X' -> Items.BLAZE_ROD;
			case 'N' -> Items.GOLD_INGOT;
			case 'E' -> available(town, ItemTags.WOOL, Items.WOOL.pick(DyeColor.WHITE));
			case 'n' -> Items.GOLD_NUGGET;
			case 'g' -> Items.NETHERITE_INGOT;
			case 's' -> Items.SUGAR;
			case 'G' -> Items.GLASS;
			case 'B' -> Items.BREWING_STAND;
			case 'e' -> Items.SPIDER_EYE;
			case 'w' -> town.count(Items.WHEAT) > 0 ? Items.WHEAT : resolve("braritec_rpg:flour");
			case 'Q' -> resolve("braritec_rpg:starsteel_ingot");
			case 'A' -> Items.SUGAR_CANE;
			case 'H' -> Items.CHEST;
			case 'F' -> Items.STRING;
			default -> Items.AIR;
		};
	}

	/** Picks the tagged item the town holds most of, or the fallback when none is stocked. */
	private static Item available(ColonyTown town, TagKey<Item> tag, Item fallback) {
		// Only non-empty ordinary stacks in non-retired stores are candidates. Ties in town count
		// are broken by registry id string, so the choice is stable between calls.
		return town.stores.values().stream().filter(store -> !store.retired)
			.flatMap(store -> store.items.stream())
			.filter(stack -> !stack.isEmpty() && stack.is(tag) && ColonyTown.ordinary(stack))
			.map(ItemStack::getItem)
			.distinct()
			.sorted(Comparator.<Item>comparingInt(town::count).reversed()
				.thenComparing(ColonyRecipes::id))
			.findFirst()
			.orElse(fallback);
	}

	/** Total count of ordinary tagged items across the town's active stores. */
	public static int countTag(ColonyTown town, TagKey<Item> tag) {
		// Sums every matching stack, so one item split across several stacks or stores adds up.
		return town.stores.values().stream().filter(store -> !store.retired)
			.flatMap(store -> store.items.stream())
			.filter(stack -> stack.is(tag) && ColonyTown.ordinary(stack))
			.mapToInt(ItemStack::getCount).sum();
	}

	/**
	 * The list is rebuilt only when there is no entry or the server's recipe manager is a
	 * different object. Only CraftingRecipe values are kept.
	 */
	private static List<CraftingRecipe> recipes(ServerLevel level) {
		var server = level.getServer();
		var manager = server.getRecipeManager();
		var cached = CACHE.get(server);
		if (cached == null || cached.manager() != manager) {
			cached = new Recipes(manager, manager.getRecipes().stream().map(RecipeHolder::value)
				.filter(recipe -> recipe instanceof CraftingRecipe).map(recipe -> (CraftingRecipe) recipe).toList());
			CACHE.put(server, cached);
		}
		return cached.recipes();
	}

	/** Counts the materials a design's pattern needs. */
	public static Map<Item, Integer> requirements(ColonyTown town, String id) {
		Design design = design(id);
		if (design == null) return Map.of();
		var required = new LinkedHashMap<Item, Integer>();
		// Each non-blank cell adds one of its item, so wooden_pickaxe with oak planks stocked
		// gives planks 3 and sticks 2. Material choice follows current stock, so the same id can
		// yield different items between calls.
		for (String line : design.pattern()) for (char cell : line.toCharArray()) {
			if (cell == ' ') continue;
			Item item = material(town, cell);
			if (item != Items.AIR) required.merge(item, 1, Integer::sum);
		}
		return required;
	}

	/**
	 * Returns null for an unknown id, for insufficient stock, or when no matching crafting recipe
	 * gives the expected output within the tier and stack limit.
	 */
	public static Quote quote(ServerLevel level, ColonyTown town, String id, int tier) {
		Design d = design(id);
		if (d == null) return null;
		// Width is the longest row: bowl's "P P" and " P " give width 3 and height 2, so six
		// slots.
		int width = Arrays.stream(d.pattern()).mapToInt(String::length).max().orElse(0), height = d.pattern().length;
		List<ItemStack> slots = new ArrayList<>();
		Map<Item, Integer> cost = new LinkedHashMap<>();
		for (String row : d.pattern()) for (int x = 0; x < width; x++) {
			// Short rows are padded with blank cells, so every row contributes width slots in the
			// row-major layout CraftingInput.of expects.
			Item item = material(town, x < row.length() ? row.charAt(x) : ' ');
			slots.add(item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item));
			if (item != Items.AIR) cost.merge(item, 1, Integer::sum);
		}
		// Stock is checked before any recipe lookup, so an unaffordable design never reaches the
		// recipe scan.
		if (cost.entrySet().stream().anyMatch(entry -> town.count(entry.getKey()) < entry.getValue())) return null;
		var input = CraftingInput.of(width, height, slots);
		// The current bench tier and profession context are saved here and restored in finally, so
		// a quote does not leave its context behind even if matching throws.
		int oldTier = BenchRules.current();
		var oldProfession = ProfessionRecipes.current();
		try {
			BenchRules.context(tier);
			// Settlement crafts run without a player's profession context.
			ProfessionRecipes.context((ServerPlayer) null);
			// The first matching recipe that passes the checks wins. Outputs needing a higher
			// bench tier or exceeding 64 items are skipped, and the scan moves on to the next
			// recipe.
			for (CraftingRecipe recipe : recipes(level)) if (recipe.matches(input, level)) {
				ItemStack output = recipe.assemble(input);
				if (output.isEmpty() || BenchRules.required(output) > tier || output.getCount() > 64) continue;
				// Accept the design's result or, for wooden families, any variant of that family.
				boolean expected = output.is(d.result()) || Set.of("planks", "door", "fence", "bed", "slabs").contains(id)
						&& matchingFamily(output, id);
				if (!expected) continue;
				// Only non-empty remainders are kept, as copies.
				List<ItemStack> leftovers = recipe.getRemainingItems(input).stream()
						.filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
				return new Quote(id, List.copyOf(slots), Map.copyOf(cost), output.copy(), leftovers, tier);
			}
		} finally {
			BenchRules.context(oldTier);
			ProfessionRecipes.context(oldProfession);
		}
		return null;
	}

	/**
	 * Wooden families are checked by tag. Bed accepts any block item whose block is a BedBlock, so
	 * a bed of any colour matches.
	 */
	private static boolean matchingFamily(ItemStack output, String id) {
		return switch (id) {
			case "planks" -> output.is(ItemTags.PLANKS);
			case "door" -> output.is(ItemTags.WOODEN_DOORS);
			case "fence" -> output.is(ItemTags.WOODEN_FENCES);
			case "slabs" -> output.is(ItemTags.WOODEN_SLABS);
			case "bed" -> output.getItem() instanceof BlockItem block
					&& block.getBlock() instanceof BedBlock;
			default -> false;
		};
	}

	/**
	 * The quotes count as equal when the later one exists, costs the same items in the same
	 * counts, and yields a matching output stack. Grid layout, remainders and tier are not
	 * compared.
	 */
	public static boolean sameResult(Quote expected, Quote now) {
		return now != null && expected.cost().equals(now.cost()) && ItemStack.matches(expected.output(), now.output());
	}
}
