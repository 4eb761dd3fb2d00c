/*
 * Detects clientbound effect update and remove packets whose effect is an AilmentEffect, including
 * those nested one level inside bundle packets. project uses that check to strip those packets per
 * recipient, returning either the original packet, a rebuilt bundle, or null.
 */
package dev.braritec.rpg.industry.ailment;

import java.util.ArrayList;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveMobEffectPacket;
import net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket;

public final class AilmentPackets {
	private AilmentPackets() {}

	private static boolean own(Packet<?> packet) {
		return packet instanceof ClientboundUpdateMobEffectPacket update
				&& update.getEffect().value() instanceof AilmentEffect
				|| packet instanceof ClientboundRemoveMobEffectPacket remove
				&& remove.effect().value() instanceof AilmentEffect;
	}

	/**
	 * Only the bundle's direct children are inspected.
	 */
	public static boolean contains(Packet<?> packet) {
		if (own(packet)) return true;
		if (packet instanceof ClientboundBundlePacket bundle) {
			for (Packet<? super ClientGamePacketListener> child : bundle.subPackets()) {
				if (own(child)) return true;
			}
		}
		return false;
	}

	// Drops ailment effect packets (also inside bundles) for verified Bedrock clients.
	public static Packet<?> project(boolean verifiedBedrock, Packet<?> packet) {
		if (!verifiedBedrock) return packet;
		if (own(packet)) return null;
		// The contains check means bundles with no ailment children are returned as the same
		// instance, not rebuilt.
		if (packet instanceof ClientboundBundlePacket bundle && contains(packet)) {
			ArrayList<Packet<? super ClientGamePacketListener>> kept = new ArrayList<>();
			for (Packet<? super ClientGamePacketListener> child : bundle.subPackets()) {
				if (!own(child)) kept.add(child);
			}
			// Null means nothing is left to send, because every child was an ailment packet.
			return kept.isEmpty() ? null : new ClientboundBundlePacket(kept);
		}
		return packet;
	}
}
