/*
 * Loads a fixed set of biome purpose cards once, during class initialization, and turns them into
 * multi-line translatable descriptions. describe builds the text from translation keys for a known
 * card id. current looks up the biome at an authorized player's position and describes it. Of each
 * card, only the id is read; all shown text comes from translation keys.
 */
package dev.braritec.rpg.industry;

import com.google.gson.Gson;

import dev.braritec.rpg.adventure.ContextJournal;
import dev.braritec.rpg.worldgen.LivingBiomes;
import dev.braritec.rpg.worldgen.ProgressBiomes;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/** Biome purpose cards loaded from a bundled JSON resource. */
public final class BiomePurpose {
	public record Card(String id, String silhouette, String activity, String discovery, String revisit,
			String connection) {
	}

	public static final List<Card> CARDS = load();

	private static List<Card> load() {
		// A missing resource, a card count other than 20 plus the progress and living biome
		// counts, or a repeated id all end in ExceptionInInitializerError. The class therefore
		// never loads with an incomplete set of cards.
		try (InputStream in = BiomePurpose.class.getResourceAsStream("/forest-purpose-biomes.json")) {
			if (in == null)
				throw new IOException("Missing biome cards");
			var out = List.of(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Card[].class));
			if (out.size() != 20 + ProgressBiomes.IDS.size() + LivingBiomes.IDS.size()
					|| out.stream().map(Card::id).distinct().count() != out.size())
				throw new IOException("Existing and additive biome cards required");
			return out;
		} catch (IOException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public static Component describe(String id) {
		// Unknown ids give an empty component rather than a broken description.
		if (CARDS.stream().noneMatch(card -> card.id().equals(id)))
			return Component.empty();
		MutableComponent c = Component.empty().append(Component.translatable("biome.braritec_rpg." + id));
		for (String field : List.of("silhouette", "activity", "discovery", "revisit", "connection"))
			c.append("\n").append(Component.translatable("purpose.braritec_rpg.biome." + id + "." + field));
		// A biome whose id is "living_" followed by a LivingBiomes id gets an extra route line
		// after a blank line.
		if (id.startsWith("living_")
				&& LivingBiomes.IDS.stream().anyMatch(region -> id.equals("living_" + region)))
			c.append("\n\n").append(Component.translatable("rhythm.braritec_rpg.region." + id + ".route"));
		return c;
	}

	public static Component current(ServerPlayer player) {
		// Unauthorized players and unloaded positions get an empty component, as do biomes outside
		// the mod's namespace.
		if (!ContextJournal.authorized(player) || !player.level().hasChunkAt(player.blockPosition()))
			return Component.empty();
		return player.level().getBiome(player.blockPosition()).unwrapKey()
				.filter(key -> key.identifier().getNamespace().equals("braritec_rpg"))
				.map(key -> describe(key.identifier().getPath()))
				.orElse(Component.empty());
	}

	private BiomePurpose() {
	}
}
