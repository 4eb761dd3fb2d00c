/*
 * Holds a fixed catalog of cosmetic entries (titles, emblems, gestures, effects and wardrobe
 * pieces), built once at class load from a hand-written base list, generated per-collection items
 * and earned rewards. Callers look entries up by id, ask whether an id is sellable, and ask which
 * collection items a supporter tier unlocks in the current month. Collection index -1 means the
 * item sits outside the rotation; 0, 1 and 2 name the three rotating collections. season turns a
 * timestamp into the active collection, and included and includedCount compare each item's
 * collection against it using the tier's priority.
 */
package dev.braritec.rpg.classarena;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class CosmeticCatalog {
	public enum Kind { TITLE, EMBLEM, GESTURE, EFFECT, WARDROBE }

	/**
	 * For emblems the description holds the glyph itself. Entries marked earned are never reported
	 * as products.
	 */
	public record Cosmetic(String id, Kind kind, String label, String description, int color,
			int collection, boolean community, boolean earned) {
		/**
		 * Leaves earned false. All base entries and all generated collection items use this form.
		 */
		public Cosmetic(String id, Kind kind, String label, String description, int color,
				int collection, boolean community) {
			this(id, kind, label, description, color, collection, community, false);
		}

		public Component displayName() {
			// The translation key is built from the id. The plain label is shown when no
			// translation exists for that key.
			return Component.translatableWithFallback("cosmetic.braritec_rpg." + id + ".name", label);
		}

		public Component help() {
			return Component.translatableWithFallback("cosmetic.braritec_rpg." + id + ".help", description);
		}
	}

	/**
	 * Ids must stay unique across the whole catalog, because get returns only the first match.
	 */
	private static final List<Cosmetic> ORIGINAL = List.of(
		new Cosmetic("title_viajero", Kind.TITLE, "Viajero", "Un título para empezar tu historia.", 0xDDDDDD, -1, false),
		new Cosmetic("title_bosque", Kind.TITLE, "Custodio del bosque", "Título verde de la colección Bosque.", 0x8DD6A5, 0, false),
		new Cosmetic("title_luna", Kind.TITLE, "Cronista lunar", "Título azul de la colección Luna.", 0x8BC8FF, 1, false),
		new Cosmetic("title_aurora", Kind.TITLE, "Heredero de la aurora", "Título violeta de la colección Aurora.", 0xD9A5FF, 2, false),
		new Cosmetic("emblem_estrella", Kind.EMBLEM, "Estrella", "✦", 0xDDDDDD, -1, false),
		new Cosmetic("emblem_bosque", Kind.EMBLEM, "Flor del bosque", "❀", 0x8DD6A5, 0, false),
		new Cosmetic("emblem_luna", Kind.EMBLEM, "Luna creciente", "☽", 0x8BC8FF, 1, false),
		new Cosmetic("emblem_aurora", Kind.EMBLEM, "Cristal de aurora", "◆", 0xD9A5FF, 2, false),
		new Cosmetic("emblem_union", Kind.EMBLEM, "Unión de Forest", "♥", 0xFFD37A, -1, true),
		new Cosmetic("gesture_saludo", Kind.GESTURE, "Saludo", "Un saludo con la mano.", 0xDDDDDD, -1, false),
		new Cosmetic("gesture_bosque", Kind.GESTURE, "Aplauso", "Anima a tus compañeros con ambos brazos.", 0x8DD6A5, 0, false),
		new Cosmetic("gesture_luna", Kind.GESTURE, "Conjuro lunar", "Dibuja un destello de magia en el aire.", 0x8BC8FF, 1, false),
		new Cosmetic("gesture_aurora", Kind.GESTURE, "Celebración", "Celebra con un saludo y chispas suaves.", 0xD9A5FF, 2, false),
		new Cosmetic("effect_chispa", Kind.EFFECT, "Chispa", "Un pequeño destello a tus pies.", 0xDDDDDD, -1, false),
		new Cosmetic("effect_bosque", Kind.EFFECT, "Bendición del bosque", "Pequeñas motas verdes alrededor de tus pies.", 0x8DD6A5, 0, false),
		new Cosmetic("effect_luna", Kind.EFFECT, "Runas lunares", "Runas suaves a ras del suelo.", 0x8BC8FF, 1, false),
		new Cosmetic("effect_aurora", Kind.EFFECT, "Luz de aurora", "Destellos claros alrededor de tus pies.", 0xD9A5FF, 2, false));

	/**
	 * ORIGINAL must be declared before this field, since static fields initialize in textual order
	 * and expanded reads ORIGINAL.
	 */
	public static final List<Cosmetic> ALL = expanded();

	private static List<Cosmetic> expanded() {
		var values = new ArrayList<>(ORIGINAL);
		// These arrays are indexed by collection number and must stay in the same order as the
		// names in collection.
		String[] ids = {"bosque", "luna", "aurora"};
		int[] colors = {0x8DD6A5, 0x8BC8FF, 0xD9A5FF};
		// Each pass adds six items, so the loop adds 18 in total.
		for (int i = 0; i < 3; i++) {
			String c = ids[i];
			String label = collection(i);
			values.add(new Cosmetic("wardrobe_" + c + "_top", Kind.WARDROBE,
					"Vestidura de " + label, "Prenda superior; combinar y teñir en el creador.",
					colors[i], i, false));
			values.add(new Cosmetic("wardrobe_" + c + "_bottom", Kind.WARDROBE,
					"Prenda de viaje de " + label, "Prenda inferior de la colección; sin atributos jugables.",
					colors[i], i, false));
			values.add(new Cosmetic("wardrobe_" + c + "_hair", Kind.WARDROBE,
					"Trenzado de " + label, "Ornamento de peinado compatible con el cabello básico.",
					colors[i], i, false));
			values.add(new Cosmetic("wardrobe_" + c + "_accessory", Kind.WARDROBE,
					"Ornamento de " + label, "Accesorio de rostro o cabeza, sin capa ni cambio de hitbox.",
					colors[i], i, false));
			values.add(new Cosmetic("emblem_" + c + "_seal", Kind.EMBLEM,
					"Sello de " + label, List.of("♧", "☾", "◇").get(i), colors[i], i, false));
			values.add(new Cosmetic("gesture_" + c + "_ritual", Kind.GESTURE,
					List.of("Reverencia del bosque", "Saludo lunar", "Presentación de aurora").get(i),
					"Gesto activo breve del lobby; sin aura de combate.", colors[i], i, false));
		}

		// Rewards use collection -1 and earned true. This keeps them out of both product and
		// included.
		values.add(new Cosmetic("reward_archive_pin", Kind.WARDROBE, "Broche del archivo",
				"Reconocimiento de investigación documentada.", 0xBDA473, -1, false, true));
		values.add(new Cosmetic("reward_legacy_band", Kind.WARDROBE, "Banda del legado",
				"Reconocimiento de la campaña de legado.", 0x76A893, -1, false, true));
		values.add(new Cosmetic("reward_community_badge", Kind.WARDROBE, "Distintivo comunitario",
				"Reconocimiento de un servicio comunitario completado.", 0xC69D6F, -1, false, true));
		values.add(new Cosmetic("reward_woven_tunic", Kind.WARDROBE, "Túnica del telar",
				"Confeccionada con tejidos reales; sin atributos de combate.", 0xBAA184, -1, false, true));
		values.add(new Cosmetic("reward_woven_trousers", Kind.WARDROBE, "Pantalones del telar",
				"Confeccionados con tejidos reales; conservar y teñir en el creador.", 0x8B846F, -1, false, true));
		values.add(new Cosmetic("guild_title_paths", Kind.TITLE, "Compañero de caminos",
				"Reconocimiento de un cuaderno de rutas gremial completado.", 0xC9B38A, -1, false, true));
		values.add(new Cosmetic("guild_title_craft", Kind.TITLE, "Manos del taller",
				"Reconocimiento de un muestrario de oficio compartido.", 0xBE9876, -1, false, true));
		values.add(new Cosmetic("guild_emblem_archive", Kind.EMBLEM, "Sello del archivo gremial", "▤", 0xD4C099, -1, false, true));
		values.add(new Cosmetic("origin_emblem_cultivation", Kind.EMBLEM, "Raíz del primer huerto", "✿", 0x8AA66C, -1, false, true));
		values.add(new Cosmetic("origin_emblem_craft", Kind.EMBLEM, "Marca del primer taller", "⚒", 0xBE9876, -1, false, true));
		values.add(new Cosmetic("origin_emblem_path", Kind.EMBLEM, "Rosa de los primeros caminos", "⌖", 0xA7BCC1, -1, false, true));
		// Returns an unmodifiable list, so ALL cannot be changed after class load.
		return List.copyOf(values);
	}

	private CosmeticCatalog() {}

	public static Cosmetic get(String id) {
		// Linear scan over the catalog. Any unknown id throws instead of returning null.
		return ALL.stream().filter(c -> c.id().equals(id)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Cosmético desconocido"));
	}

	public static boolean product(String id) {
		// An id counts as a product when it is a membership id for a tier other than NONE, or when
		// it names a rotating collection item that is not earned. For example, title_luna
		// (collection 1) counts, while title_viajero (collection -1) does not.
		return Arrays.stream(SupporterTier.values()).anyMatch(t -> t != SupporterTier.NONE && id.equals("membership_" + t.id))
			|| ALL.stream().anyMatch(c -> c.id().equals(id) && c.collection() >= 0 && !c.earned());
	}

	public static SupporterTier membership(String id) {
		// The NONE check comes after the id match, so the membership id of NONE falls through and
		// still yields NONE.
		for (var t : SupporterTier.values()) if (id.equals("membership_" + t.id) && t != SupporterTier.NONE) return t;
		return SupporterTier.NONE;
	}

	// Rotates through the three collections month by month (UTC).
	public static int season(long now) {
		ZonedDateTime d = Instant.ofEpochSecond(now).atZone(ZoneOffset.UTC);
		// Counting months from year zero makes consecutive months cycle through 0, 1, 2 and back
		// to 0. floorMod keeps the result in 0..2 even if the count is negative.
		return Math.floorMod(d.getYear() * 12 + d.getMonthValue() - 1, 3);
	}

	// A tier includes the current season's collection plus the following ones, up to its priority.
	public static boolean included(Cosmetic c, SupporterTier tier, long now) {
		// Example with season 1 and priority 2. Collection 1 gives (1-1) mod 3 = 0 and is
		// included. Collection 2 gives 1 and is included. Collection 0 gives floorMod(-1,3) = 2
		// and is excluded. Priority 0 includes nothing, and priority 3 or more includes all three
		// collections.
		return c.collection() >= 0 && Math.floorMod(c.collection() - season(now), 3) < tier.priority;
	}

	public static long includedCount(SupporterTier tier, long now) {
		// Each collection holds 4 base items plus 6 generated ones. Priority 1 therefore yields
		// 10, priority 2 yields 20, and priority 3 or more yields 30.
		return ALL.stream().filter(c -> included(c, tier, now)).count();
	}

	public static String collection(int i) {
		// Out-of-range indexes wrap around: -1 gives Aurora and 3 gives Bosque.
		return List.of("Bosque", "Luna", "Aurora").get(Math.floorMod(i, 3));
	}
}
