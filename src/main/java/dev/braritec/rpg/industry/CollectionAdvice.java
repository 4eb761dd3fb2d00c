/*
 * Builds an art collection summary for a player: a heading, then one line for each of the six
 * themes the player knows. After that come the chosen frame, composition and layout, and a closing
 * personal note.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.industry.art.ArtCatalog;
import dev.braritec.rpg.industry.art.ArtService;
import dev.braritec.rpg.industry.art.ArtState;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class CollectionAdvice {
	public static Component art(ServerPlayer p) {
		ArtState.Record art = ArtService.record(p);
		MutableComponent c = Component.empty()
				.append(Component.translatable("purpose.braritec_rpg.collections.art"));
		for (int n = 0; n < 6; n++)
			if (art.knows(n))
				c.append("\n").append(ArtCatalog.theme(n));
		// Stored choices are zero-based and shown one-based, so frame 0 reads as 1.
		return c.append("\n").append(Component.translatable("purpose.braritec_rpg.collections.art_choices",
				art.frame() + 1, art.composition() + 1, art.layout() + 1))
				.append("\n").append(Component.translatable("purpose.braritec_rpg.collections.personal"));
	}

	private CollectionAdvice() {
	}
}
