/*
 * Loads the bundled canonical creature definitions once, during class initialization, and serves
 * them by BestiaryKind id. Each JSON entry is parsed into a Definition whose constructor enforces
 * value bounds and enum names. Each entry is then checked field by field against the matching
 * BestiaryKind constant, so the file and the enum must agree. Any read, parse or validation
 * failure becomes an ExceptionInInitializerError, so the class is never left with a partial table.
 */
package dev.braritec.rpg.creature.bestiary;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CanonicalBestiary {
	public record Definition(String canonical, String id, String origin, String role, float width, float height,
			int health, int damage, double speed, int troopCost, String habitat, String ability, String shape,
			boolean boss, List<String> nativeTags, boolean fireImmune, String palette) {
		/**
		 * Accepted ranges are width and height 0.3 to 4, health 1 to 300, damage and troop cost 0
		 * to 12, and speed 0 to 0.4; identifiers must be lowercase snake case.
		 */
		public Definition {
			if (canonical == null || !canonical.matches("[a-z0-9_]{1,100}") || id == null
					|| !id.matches("[a-z0-9_]{1,100}") || shape == null || !shape.matches("[a-z0-9_]{1,64}")
					|| !Float.isFinite(width) || !Float.isFinite(height) || width < 0.3 || width > 4.0F
					|| height < 0.3 || height > 4.0F || health < 1 || health > 300 || damage < 0 || damage > 12
					|| !Double.isFinite(speed) || speed < 0.0 || speed > 0.4 || troopCost < 0 || troopCost > 12
					|| habitat == null || !habitat.matches("[a-z0-9_]{1,64}"))
				throw new IllegalArgumentException("Canonical creature definition bounds");
			// A null tag list becomes empty and a null palette becomes "base" before the
			// allow-list checks, so these fields may be missing from the JSON.
			nativeTags = nativeTags == null ? List.of() : List.copyOf(nativeTags);
			palette = palette == null ? "base" : palette;
			if (nativeTags.size() > 4 || !Set.of("undead", "arthropod", "aquatic", "freeze_immune_entity_types")
					.containsAll(nativeTags) || !Set.of("base", "pink", "aqua", "violet", "sculk", "melon",
							"enderling", "wool", "heat_core").contains(palette))
				throw new IllegalArgumentException("Canonical native material categories");
			// valueOf throws for a name that is not a constant of the enum, and for null, and load
			// turns that into an initializer error.
			BestiaryKind.Origin.valueOf(origin);
			BestiaryKind.Role.valueOf(role);
			BestiaryKind.Ability.valueOf(ability);
		}

		/**
		 * Only a speed of exactly zero marks a creature that does not move.
		 */
		public boolean stationary() {
			return speed == 0.0;
		}
	}

	/**
	 * Built eagerly during class initialization, so a bad file makes the first use of this class
	 * fail.
	 */
	private static final Map<String, Definition> DEFINITIONS = load();

	private static Map<String, Definition> load() {
		try (InputStream in = CanonicalBestiary.class
				.getResourceAsStream("/data/braritec_rpg/balance/canonical_creatures.json")) {
			if (in == null)
				throw new IOException("Missing canonical creature definitions");
			// Reads one byte past the limit to detect oversized files.
			byte[] bytes = in.readNBytes((1 << 18) + 1);
			// 1 << 18 is 262144 bytes; a file of exactly that size is still accepted.
			if (bytes.length > 1 << 18)
				throw new IOException("Canonical definition bounds");
			JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
			if (root.get("schema").getAsInt() != 1)
				throw new IOException("Canonical definition schema");
			LinkedHashMap<String, Definition> out = new LinkedHashMap<>();
			for (JsonElement value : root.getAsJsonArray("definitions")) {
				Definition d = new Gson().fromJson(value, Definition.class);
				// A duplicate id, or a 257th definition, aborts the load.
				if (out.putIfAbsent(d.id(), d) != null || out.size() > 256)
					throw new IOException("Canonical identity bounds");
				// Every id must name an existing BestiaryKind constant; otherwise orElseThrow's
				// NoSuchElementException is caught below as a RuntimeException.
				BestiaryKind k = Arrays.stream(BestiaryKind.values()).filter(v -> v.id.equals(d.id()))
						.findFirst().orElseThrow();
				if (!k.origin.name().equals(d.origin()) || !k.role.name().equals(d.role()) || k.width != d.width()
						|| k.height != d.height() || k.health != d.health() || k.damage != d.damage()
						|| k.speed != d.speed() || k.troopCost != d.troopCost() || !k.habitat.equals(d.habitat())
						|| !k.ability.name().equals(d.ability()))
					throw new IOException("Shared canonical definition differs: " + d.id());
			}
			// Map.copyOf gives an immutable map whose iteration order is unspecified, so all()
			// does not keep the file order.
			return Map.copyOf(out);
		} catch (IOException | RuntimeException invalid) {
			throw new ExceptionInInitializerError(invalid);
		}
	}

	/**
	 * Returns null for a null kind or for a kind with no definition.
	 */
	public static Definition of(BestiaryKind kind) {
		return kind == null ? null : DEFINITIONS.get(kind.id);
	}

	public static Collection<Definition> all() {
		return DEFINITIONS.values();
	}

	private CanonicalBestiary() {
	}
}
