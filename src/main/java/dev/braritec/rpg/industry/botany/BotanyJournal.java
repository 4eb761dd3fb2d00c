/*
 * Builds the botany journal text for a player from their herbarium entry, then appends the garden,
 * apiary and cultivation journals. Opening it first marks as found every ancient species whose
 * item the player carries, unless they are in creative or arena-locked, so the progress shown
 * already includes those items.
 */
package dev.braritec.rpg.industry.botany;

import dev.braritec.rpg.classarena.ClassArena;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

public final class BotanyJournal {
	private static void line(MutableComponent out, String key, Object... args) {
		out.append(AncientBotany.text(key, args)).append("\n");
	}

	public static Component document(ServerPlayer player) {
		BotanyState data = BotanyState.get(player.level().getServer());
		// Carried items count only as found and never as grown, so they cannot raise count or
		// unlock anything.
		if (!ClassArena.activityLocked(player) && !player.getAbilities().instabuild) {
			for (var s : AncientBotany.ALL) {
				if (player.getInventory().countItem(s.item()) > 0) {
					data.record(player.getUUID(), s.index(), false);
				}
			}
		}
		BotanyState.Entry entry = data.entry(player.getUUID());
		MutableComponent out = Component.empty();
		// Progress shows found species as a bit count out of 8, and grown species through count.
		line(out, "progress", Integer.bitCount(entry.found()), 8, entry.count());
		line(out, "optional");
		line(out, "start");
		line(out, "clues");
		line(out, "garden");
		line(out, "harvest");
		line(out, "cross_help");
		// The unlock marks use the same thresholds checked elsewhere: 2 grown, 4 grown, and all
		// grown.
		line(out, "unlocks", entry.count() >= 2 ? "✓" : "—",
				entry.count() >= 4 ? "✓" : "—", entry.complete() ? "✓" : "—");
		line(out, "next_title");
		// The next goal is the first species in ALL order that is not yet cultivated. The player
		// grows it if it is found, finds it in the wild if it is wild, and otherwise crosses its
		// two parents.
		var next = AncientBotany.ALL.stream().filter(s ->
				(entry.cultivated() & (1 << s.index())) == 0).findFirst().orElse(null);
		if (next == null) {
			line(out, "completed");
		} else if ((entry.found() & (1 << next.index())) != 0) {
			line(out, "next_grow", next.name());
		} else if (next.wild()) {
			line(out, "next_find", next.name(), next.habitat());
		} else {
			line(out, "next_cross", next.name(), AncientBotany.ALL.get(
					next.parentA()).name(), AncientBotany.ALL.get(next.parentB()).name());
		}
		for (var s : AncientBotany.ALL) {
			out.append("\n").append(s.name().copy().withStyle(
					ChatFormatting.GOLD)).append("\n");
			// Each species' status prefers grown over found, and found over unknown.
			line(out, (entry.cultivated() & (1 << s.index())) != 0 ? "grown"
					: (entry.found() & (1 << s.index())) != 0 ? "found" : "unknown");
			if (s.wild()) {
				out.append(s.habitat()).append("\n");
			} else {
				line(out, "parents", AncientBotany.ALL.get(s.parentA()).name(),
						AncientBotany.ALL.get(s.parentB()).name());
			}
		}
		return out.append("\n").append(GardenService.journal(player)).append("\n")
				.append(ApiaryService.journal(player)).append("\n")
				.append(CultivationService.journal(player));
	}

	private BotanyJournal() {
	}
}
