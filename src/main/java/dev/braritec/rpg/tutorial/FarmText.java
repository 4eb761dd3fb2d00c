/*
 * Builds the farm tutorial's translated texts, all under one key prefix, and renders them to plain
 * strings through LibraryDocuments for a player or a locale. Spawner courses take their steps and
 * notes from the matching cage, its progression spec and its crafted spawner parameters, not from
 * fixed step keys.
 */
package dev.braritec.rpg.tutorial;

import dev.braritec.rpg.industry.CraftedSpawnerItem;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.SpawnerProgression;
import dev.braritec.rpg.industry.library.LibraryDocuments;
import dev.braritec.rpg.industry.ui.ProcessPresentation;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

public final class FarmText {
	private static final Set<String> WATER = Set.of("guardian", "squid", "glow_squid", "cod", "salmon", "pufferfish", "drowned");
	private static final Set<String> SPECIFIC = Set.of("slime", "enderman", "blaze", "magma_cube", "wither_skeleton",
			"ghast", "shulker", "cow", "chicken", "sheep", "mooshroom", "bee", "frog", "turtle", "goat",
			"void_smith", "void_miner", "void_alchemist");

	/**
	 * Every key gets the farm.braritec_rpg. prefix, and resourceName relies on that prefix to
	 * detect untranslated resources.
	 */
	public static MutableComponent text(String key, Object... args) {
		return Component.translatable("farm.braritec_rpg." + key, args);
	}

	/**
	 * A null course stands for the index page.
	 */
	public static Component title(FarmCatalog.Course c) {
		return c == null ? text("index.lesson") : text("course." + c.id() + ".title");
	}

	public static Component objective(FarmCatalog.Course c) {
		return c == null ? text("index.goal") : text("objective." + c.kind());
	}

	public static String plain(ServerPlayer p, Component c) {
		return LibraryDocuments.plain(p, c);
	}

	public static String plain(String locale, Component c) {
		return LibraryDocuments.plain(locale, c);
	}

	public static String locale(ServerPlayer p) {
		// Any client language starting with es, such as es_mx, maps to es_es, and every other
		// language maps to en_us.
		return p.clientInformation().language().startsWith("es") ? "es_es" : "en_us";
	}

	public static Component resource(String id) {
		var key = Identifier.tryParse(id);
		// An unparsable id is shown as is, while minecraft:wheat maps to the key
		// farm.braritec_rpg.resource.minecraft.wheat.
		return key == null ? Component.literal(id) : text("resource." + key.getNamespace() + "." + key.getPath());
	}

	/// Translates a resource key for the given locale, falling back to the
	/// vanilla item or block name when no dedicated translation exists.
	public static String resourceName(String locale, String id) {
		var keyed = resource(id);
		var text = plain(locale, keyed);
		// A result that still starts with the key prefix counts as untranslated, so the registry
		// names are tried next; the literal built for an unparsable id never has that prefix and
		// is returned here.
		if (!text.startsWith("farm.braritec_rpg.resource.")) return text;
		var key = Identifier.tryParse(id);
		if (key != null && BuiltInRegistries.ITEM.containsKey(key)) {
			Item item = BuiltInRegistries.ITEM.getValue(key);
			return plain(locale, item.getName(item.getDefaultInstance()));
		}
		if (key != null && BuiltInRegistries.BLOCK.containsKey(key))
			return plain(locale, BuiltInRegistries.BLOCK.getValue(key).getName());
		return id;
	}

	public static IndustryCatalog.Cage cage(FarmCatalog.Course c) {
		// Only spawner courses have a cage, matched by a course id of the form mob_<mob>; a
		// spawner course with no such cage throws.
		return c != null && c.kind().equals("spawner")
				? IndustryCatalog.CAGES.stream().filter(v -> c.id().equals("mob_" + v.mob())).findFirst().orElseThrow()
				: null;
	}

	public static List<Component> steps(FarmCatalog.Course c) {
		var cage = cage(c);
		if (cage == null)
			return IntStream.range(0, 4).<Component>mapToObj(i -> text("course." + c.id() + ".step." + i)).toList();

		var spec = SpawnerProgression.get(cage.mob());
		var params = CraftedSpawnerItem.parameters(cage);
		// Names the first bench whose tier equals the spawner's station, and throws if there is
		// none.
		var bench = IndustryCatalog.BENCHES.stream().filter(b -> b.tier() == spec.station())
				.findFirst().orElseThrow();
		var out = new ArrayList<Component>();
		out.add(text("spawner.recipe", Component.translatable("block.braritec_rpg." + bench.id())));
		out.add(WATER.contains(cage.mob()) ? text("spawner.water") : text("spawner.room", params.range()));
		out.add(text(SPECIFIC.contains(cage.mob()) ? "spawner.species." + cage.mob() : "spawner.generic"));
		// Delays are in ticks and are divided by 20 with truncation, so a minDelay of 200 shows 10
		// and 799 shows 39.
		out.add(text("spawner.cycle", params.minDelay() / 20, params.maxDelay() / 20, params.attempts(),
				params.nearby(), params.playerRange()));
		if (spec.energyPerBirth() > 0)
			out.add(text("spawner.fuel", 4 / spec.energyPerBirth(), 64));
		else out.add(text("spawner.no_fuel"));
		out.add(text("spawner.practice"));
		return List.copyOf(out);
	}

	public static Component notes(FarmCatalog.Course c) {
		if (!c.kind().equals("spawner")) return text("course." + c.id() + ".notes");
		var out = text("spawner.limits", 64, 16);
		var cage = cage(c);
		// Only these mobs get an extra paragraph, set off by a blank line.
		if (cage != null && Set.of("slime", "magma_cube", "phantom", "endermite", "silverfish").contains(cage.mob()))
			out.append("\n\n").append(ProcessPresentation.text("mob." + cage.mob()));
		return out;
	}

	private FarmText() {}
}
