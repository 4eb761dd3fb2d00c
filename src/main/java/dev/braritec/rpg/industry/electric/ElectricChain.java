/*
 * Takes a snapshot of a player's electric network as an NBT tag and turns a snapshot into chat
 * text. capture checks the ledger, the loaded chunk, access and ownership of the root, and on any
 * failure returns an empty tag, which document shows as unknown. Node positions are stored
 * relative to the root and capped at 48. Edges refer to nodes by their index in that list. label
 * and shortLabel sort a kind into source, battery, distribution or consumer.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.industry.ui.ActionStatus;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class ElectricChain {
	public static Component text(String key, Object... args) {
		return Component.translatable("paths.braritec_rpg.chain." + key, args);
	}

	public static CompoundTag capture(ServerPlayer p, BlockPos root) {
		var out = new CompoundTag();
		ServerLevel l = p.level();
		ElectricState ledger = ElectricService.ledger();
		// Only the ledger owner of the root position gets data.
		if (ledger == null || !l.hasChunkAt(root) || !ElectricService.access(l, root, p.getUUID())
				|| !p.getUUID().equals(ledger.owner(l, root)))
			return out;
		ElectricTopology.Network graph = ElectricTopology.discover(l, root, p.getUUID(), ledger, ElectricService.config());
		// The cap keeps the snapshot and the pairwise edge scan small, and cutting the list marks
		// the result partial.
		List<BlockPos> positions = graph.positions().stream().limit(48).toList();
		var nodes = new ListTag();
		var edges = new ListTag();
		for (BlockPos pos : positions) {
			var data = new CompoundTag();
			data.putInt("x", pos.getX() - root.getX());
			data.putInt("y", pos.getY() - root.getY());
			data.putInt("z", pos.getZ() - root.getZ());
			// Positions with no ledger node, such as plain connectors, are recorded under the kind
			// "distribution".
			ElectricNode n = graph.nodes().stream().filter(node -> node.pos.equals(pos)).findFirst().orElse(null);
			data.putString("kind", n == null ? "distribution" : n.kind);
			if (n != null) {
				// A node counts as measured only when its status is current and its category is
				// known, and only measured nodes get values.
				boolean measured = ElectricStatus.current(l, n)
						&& ElectricStatus.status(l, n).category() != ActionStatus.Category.UNKNOWN;
				data.putBoolean("measured", measured);
				data.putLong("age", ElectricStatus.age(l, n));
				if (measured) {
					for (String k : List.of("stored", "reserve", "network_output", "network_load",
							"requested_power", "signal_blocked"))
						data.putLong(k, n.number(k));
					// This replaces the per-node stored value written in the loop above, so
					// "stored" in the snapshot is the network total.
					data.putLong("stored", n.number("network_stored"));
					data.putLong("requested", ElectricStatus.requested(l, n));
					data.putString("code", ElectricStatus.status(l, n).code());
					data.putString("state", n.string("state"));
				}
			}
			nodes.add(data);
		}
		// Each pair is checked once, with a below b, and only in the direction from a's connection
		// set.
		for (int a = 0; a < positions.size(); a++)
			for (int b = a + 1; b < positions.size(); b++)
				if (graph.connections().getOrDefault(positions.get(a), Set.of()).contains(positions.get(b))) {
					var e = new CompoundTag();
					e.putInt("a", a);
					e.putInt("b", b);
					edges.add(e);
				}
		out.put("nodes", nodes);
		out.put("edges", edges);
		out.putLong("tick", l.getGameTime());
		// Marked partial if discovery was partial or capped, or if the 48-node cap dropped
		// positions.
		out.putBoolean("partial", graph.partial() || graph.capped() || positions.size() < graph.positions().size());
		return out;
	}

	public static Component document(CompoundTag snapshot) {
		var out = Component.empty().append(text("title"));
		// An empty tag from a refused capture shows only as unknown.
		if (snapshot.isEmpty())
			return out.append("\n").append(text("unknown"));
		out.append("\n").append(
				text("scope", snapshot.getLongOr("tick", 0L), snapshot.getBooleanOr("partial", true) ? text("partial") : text("complete")));
		var nodes = snapshot.getListOrEmpty("nodes");
		for (int i = 0; i < nodes.size(); i++) {
			var n = nodes.getCompoundOrEmpty(i);
			out.append("\n#" + i + " ").append(label(n.getStringOr("kind", "distribution")));
			out.append(" \u00b7 ").append(
					n.getIntOr("x", 0) + "," + n.getIntOr("y", 0) + "," + n.getIntOr("z", 0));
			if (n.getBooleanOr("measured", false)) {
				// code picks the translation keys for the reason line and the next-step line.
				String code = n.getStringOr("code", "unobserved");
				out.append(" ").append(text("values", n.getLongOr("stored", 0L),
						n.getLongOr("network_output", 0L), n.getLongOr("network_load", 0L),
						n.getLongOr("reserve", 0L), n.getLongOr("age", 0L), n.getLongOr("requested", 0L)))
						.append("\n").append(ActionStatus.text("reason." + code)).append("\n")
						.append(ActionStatus.text(code + ".next"));
			} else
				out.append(" \u00b7 ").append(text("unknown"));
		}
		for (Tag tag : snapshot.getListOrEmpty("edges"))
			if (tag instanceof CompoundTag e)
				out.append("\n#" + e.getIntOr("a", 0) + " \u2194 #" + e.getIntOr("b", 0));
		return out.append("\n").append(text("next"));
	}

	private static String role(String kind) {
		// Checked in order. Example: "wind_generator" is source, "battery_basic" is battery,
		// "distributor" is distribution, and "millstone" or "rain_detector" is consumer.
		return kind.contains("generator") ? "source" : kind.contains("battery") ? "battery"
				: (kind.equals("distribution") || kind.contains("distributor")) ? "distribution" : "consumer";
	}

	public static Component label(String kind) {
		return text(role(kind));
	}

	public static Component shortLabel(String kind) {
		// Same role, under a "short." key prefix.
		return text("short." + role(kind));
	}

	private ElectricChain() {
	}
}
