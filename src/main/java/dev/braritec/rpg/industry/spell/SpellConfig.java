/*
 * Holds per-server spell tuning read from serverconfig/forest-spells.json under the world root,
 * cached per server instance. A missing file is created with the defaults. A file that fails to
 * read, fails to parse or holds out-of-range values is replaced in memory by the defaults, with a
 * warning. `reload` drops this cache and the related facet, scroll and echo caches, loads again,
 * and then invalidates the recipe catalog.
 */
package dev.braritec.rpg.industry.spell;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.braritec.rpg.industry.lapidary.FacetConfig;
import dev.braritec.rpg.recipecatalog.RecipeCatalog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public record SpellConfig(int maxShots, int maxFields, int targets, int beamInterval, int cloudTicks,
		double pvpDamage, double healing, double knockback, double blinkRange,
		int lapisI, int lapisII, int lapisIII) {
	/**
	 * Weak keys let an entry disappear once its server object is no longer referenced elsewhere.
	 */
	private static final Map<MinecraftServer, SpellConfig> CACHE = new WeakHashMap<>();

	public static SpellConfig defaults() { return new SpellConfig(12, 2, 4, 20, 80, 0.75, 2, 0.4, 4, 2, 4, 8); }
	/**
	 * Grade 1 maps to lapisI and grade 2 to lapisII; any other grade takes lapisIII. The defaults
	 * give 2, 4 and 8.
	 */
	public int lapis(SpellFormula f) { return f.grade() == 1 ? lapisI : f.grade() == 2 ? lapisII : lapisIII; }
	public static SpellConfig get(MinecraftServer s) { return CACHE.computeIfAbsent(s, SpellConfig::load); }

	private static SpellConfig load(MinecraftServer s) {
		Path path = s.getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-spells.json");
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		SpellConfig d = defaults();
		try {
			if (!Files.exists(path)) {
				Files.createDirectories(path.getParent());
				// The defaults are written out so a file exists to edit, and they are used right
				// away.
				Files.writeString(path, gson.toJson(d) + "\n");
				return d;
			}
			SpellConfig c = gson.fromJson(Files.readString(path), SpellConfig.class);
			if (c == null || c.maxShots < 1 || c.maxShots > 32 || c.maxFields < 1 || c.maxFields > 4 || c.targets < 1 || c.targets > 6
					|| c.beamInterval < 10 || c.beamInterval > 80 || c.cloudTicks < 20 || c.cloudTicks > 120
					|| !Double.isFinite(c.pvpDamage) || c.pvpDamage < 0.25 || c.pvpDamage > 1
					|| !Double.isFinite(c.healing) || c.healing < 1 || c.healing > 4
					|| !Double.isFinite(c.knockback) || c.knockback < 0.1 || c.knockback > 0.6
					|| !Double.isFinite(c.blinkRange) || c.blinkRange < 1 || c.blinkRange > 5
					|| c.lapisI < 1 || c.lapisIII > 32 || c.lapisII < c.lapisI || c.lapisIII < c.lapisII) throw new IllegalArgumentException("Unsafe spell tuning");
			return c;
		} catch (Exception e) {
			System.getLogger("Forest spells").log(System.Logger.Level.WARNING, "Invalid forest-spells.json; safe defaults applied", e);
			return d;
		}
	}

	public static void reload(MinecraftServer s) {
		CACHE.remove(s);
		FacetConfig.clear(s);
		ScrollConfig.clear(s);
		EchoConfig.clear(s);
		get(s);
		// The catalog is invalidated only after `get` has loaded the new values, so its lapis
		// counts come from the fresh config.
		RecipeCatalog.invalidate(s);
	}
}
