/*
 * Maps vanilla pottery sherds to motif indices, groups those motifs into five cultures, and
 * converts a pot's decorations to and from a list of four face stacks. The face list is always
 * ordered front, right, back, left, and decorations() takes it back in that same order, so callers
 * read faces, edit one by index and rebuild. The pot's finish and restored state are read from
 * custom data on the face templates, which PotteryService writes there. All members are static and
 * keep no state.
 */
package dev.braritec.rpg.industry.archaeology;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.PotDecorations;

public final class PotteryCatalog {
	/**
	 * The outer index is the culture number used in the "culture.N" keys, and culture N unlocks
	 * finish N+1. The five lists hold 4, 2, 7, 7 and 3 motifs, and no motif appears twice.
	 */
	public static final List<List<String>> CULTURES = List.of(
			List.of("archer", "miner", "prize", "skull"),
			List.of("arms_up", "brewer"),
			List.of("angler", "shelter", "snort", "blade", "explorer", "mourner", "plenty"),
			List.of("burn", "danger", "friend", "heart", "heartbreak", "howl", "sheaf"),
			List.of("flow", "guster", "scrape"));
	/**
	 * A motif's index is its position in this flattened order, so "archer" is 0, "arms_up" is 4,
	 * "angler" is 6 and "scrape" is 22, the last of the 23.
	 */
	public static final List<String> MOTIFS = CULTURES.stream().flatMap(List::stream).toList();

	public static Component text(String key, Object... args) {
		return Component.translatable("pottery.braritec_rpg." + key, args);
	}

	/**
	 * Builds the sherd id in the default namespace, so "flow" looks up
	 * minecraft:flow_pottery_sherd.
	 */
	public static Item item(String motif) {
		return BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(motif + "_pottery_sherd"));
	}

	/**
	 * Strips the sherd suffix from a minecraft-namespace id and looks the remainder up in MOTIFS.
	 * minecraft:skull_pottery_sherd gives 3, while brick becomes "brick", which is not a motif, so
	 * it gives -1, as do null and items from other namespaces.
	 */
	public static int motif(ItemInstance stack) {
		if (stack == null) {
			return -1;
		}
		Identifier id = BuiltInRegistries.ITEM.getKey(stack.typeHolder().value());
		return id.getNamespace().equals("minecraft")
				? MOTIFS.indexOf(id.getPath().replace("_pottery_sherd", "")) : -1;
	}

	/**
	 * Finds the culture by searching each list for the motif's name. For example, 21 ("guster") is
	 * found in list 4, and any out-of-range index, including -1, gives -1.
	 */
	public static int culture(int motif) {
		if (motif < 0 || motif >= MOTIFS.size()) {
			return -1;
		}
		for (int i = 0; i < CULTURES.size(); i++) {
			if (CULTURES.get(i).contains(MOTIFS.get(motif))) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A missing side becomes a brick stack, so the list always has four non-empty stacks, and
	 * motif() reads those placeholders as -1.
	 */
	public static List<ItemStack> faces(PotDecorations d) {
		return List.of(d.front(), d.right(), d.back(), d.left()).stream()
				.map(p -> p.map(ItemStackTemplate::create).orElseGet(() -> new ItemStack(Items.BRICK)))
				.toList();
	}

	/**
	 * Any value other than 0, 1 or 2 falls through to the left side.
	 */
	public static Optional<ItemStackTemplate> side(PotDecorations d, int side) {
		return switch (side) {
			case 0 -> d.front();
			case 1 -> d.right();
			case 2 -> d.back();
			default -> d.left();
		};
	}

	public static PotDecorations decorations(List<ItemStack> faces) {
		// faces are front, right, back, left; the constructor takes back, left, right, front
		return new PotDecorations(
				template(faces.get(2)), template(faces.get(3)),
				template(faces.get(1)), template(faces.get(0)));
	}

	/**
	 * The count is forced to 1, and the stack must be non-empty, which faces() guarantees by
	 * putting brick in blank sides.
	 */
	private static Optional<ItemStackTemplate> template(ItemStack s) {
		return Optional.of(ItemStackTemplate.fromNonEmptyStack(s, 1));
	}

	/**
	 * The culture is read from the front face, and every face must match it. Four culture-0 sherds
	 * give 0, but a single brick face gives -1, because culture(-1) is -1.
	 */
	public static int uniformCulture(PotDecorations d) {
		int[] motifs = faces(d).stream().mapToInt(PotteryCatalog::motif).toArray();
		int culture = culture(motifs[0]);
		return culture >= 0 && Arrays.stream(motifs).allMatch(m -> culture(m) == culture) ? culture : -1;
	}

	/**
	 * Builds one verse per face in reading order, each followed by a space, with the blank verse
	 * for brick or non-motif faces.
	 */
	public static Component story(PotDecorations d) {
		MutableComponent out = Component.empty();
		for (ItemStack s : faces(d)) {
			int m = motif(s);
			out.append(text(m < 0 ? "verse.blank" : "verse." + MOTIFS.get(m))).append(" ");
		}
		return out;
	}

	public static Component identity(PotDecorations d) {
		int c = uniformCulture(d);
		return text(c < 0 ? "mixed" : "culture." + c);
	}

	/**
	 * Sides are checked front, right, back, left, and the first value from 1 to 5 wins. Absent
	 * sides, and values of 0 or out of range, are skipped, and 0 is returned when no side
	 * qualifies.
	 */
	public static int finish(PotDecorations d) {
		for (int side = 0; side < 4; side++) {
			var data = side(d, side).map(s -> s.get(DataComponents.CUSTOM_DATA)).orElse(null);
			if (data != null) {
				int n = data.copyTag().getIntOr("forest_pottery_finish", 0);
				if (n > 0 && n <= 5) {
					return n;
				}
			}
		}
		return 0;
	}

	/**
	 * True if any face carries the restored flag. Brick placeholders created by faces() carry no
	 * custom data, so they never count.
	 */
	public static boolean restored(PotDecorations d) {
		return faces(d).stream().anyMatch(s -> s.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
				.copyTag().getBooleanOr("forest_pottery_restored", false));
	}

	private PotteryCatalog() {
	}
}
