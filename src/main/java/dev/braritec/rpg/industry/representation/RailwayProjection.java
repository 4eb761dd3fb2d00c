/*
 * Rewrites outgoing client packets so villager data carrying the railway profession is sent with
 * the toolsmith profession, while the server-side entity keeps its own data. Bundles are walked
 * recursively, entity-data packets are rebuilt value by value, and every other packet passes
 * through unchanged.
 */
package dev.braritec.rpg.industry.representation;

import dev.braritec.rpg.industry.rail.RailwayVillager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * Projects outgoing packets so that railway villagers are shown as toolsmiths.
 *
 * <p>The projection is localized to railway assignments. Packets and entity
 * metadata without a railway profession retain their original packet identity.
 */
public final class RailwayProjection {
	private RailwayProjection() {
	}

	public static Packet<?> project(final Packet<?> packet) {
		// Sub-packets are projected one by one, and a new bundle is built only if at least one was
		// replaced, so callers can compare by identity to detect a rewrite.
		if (packet instanceof final ClientboundBundlePacket bundle) {
			final List<Packet<? super ClientGamePacketListener>> projected = new ArrayList<>();
			var changed = false;
			for (final Packet<? super ClientGamePacketListener> subpacket : bundle.subPackets()) {
				final Packet<? super ClientGamePacketListener> replacement =
						(Packet<? super ClientGamePacketListener>) project(subpacket);
				projected.add(replacement);
				changed |= replacement != subpacket;
			}
			return changed ? new ClientboundBundlePacket(projected) : packet;
		}
		if (!(packet instanceof final ClientboundSetEntityDataPacket data)) {
			return packet;
		}
		final List<SynchedEntityData.DataValue<?>> projected = new ArrayList<>();
		var changed = false;
		for (final SynchedEntityData.DataValue<?> value : data.packedItems()) {
			// Only a villager-data value whose profession is the railway one is swapped; the same
			// data id and all other villager fields are kept, and only the profession changes.
			if (value.serializer() == EntityDataSerializers.VILLAGER_DATA
					&& value.value() instanceof final VillagerData villagerData
					&& villagerData.profession().is(RailwayVillager.PROFESSION)) {
				projected.add(new SynchedEntityData.DataValue<>(
						value.id(),
						EntityDataSerializers.VILLAGER_DATA,
						villagerData.withProfession(
								BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.TOOLSMITH))));
				changed = true;
			} else {
				projected.add(value);
			}
		}
		// The entity id and every untouched value keep their order; with no match the original
		// packet object is returned.
		return changed ? new ClientboundSetEntityDataPacket(data.id(), projected) : packet;
	}
}
