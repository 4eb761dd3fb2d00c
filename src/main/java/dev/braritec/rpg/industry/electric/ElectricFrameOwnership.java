/*
 * Records which player owns an item frame's electrical link, and handles placing and inspecting
 * such frames. The owner is kept as a schema-1 compound tag on the frame through
 * ElectricFrameCarrier. bound writes that tag and owner reads it back, treating anything malformed
 * as unowned.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.settlement.CivicRuntime;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.level.block.Blocks;

public final class ElectricFrameOwnership {
	/**
	 * Returns null for a non-compound tag, a schema other than 1, a missing owner, or text that is
	 * not a UUID in canonical form.
	 */
	public static UUID owner(Tag raw) {
		if (!(raw instanceof CompoundTag data) || data.getIntOr("schema", 0) != 1)
			return null;
		try {
			var text = data.getStringOr("owner", "");
			var owner = UUID.fromString(text);
			// The round trip rejects strings UUID.fromString accepts but prints differently, such
			// as uppercase hex, so only the exact form bound writes is recognised.
			return owner.toString().equals(text) ? owner : null;
		} catch (IllegalArgumentException invalid) {
			return null;
		}
	}

	public static CompoundTag bound(UUID owner) {
		var tag = new CompoundTag();
		tag.putInt("schema", 1);
		tag.putString("owner", owner.toString());
		return tag;
	}

	public static UUID owner(ItemFrame frame) {
		return owner(((ElectricFrameCarrier) frame).forest$frameLink());
	}

	public static void placed(ItemFrame frame, ServerPlayer placer) {
		((ElectricFrameCarrier) frame).forest$frameLink(null);
		if (frame.level() == placer.level()
				&& ElectricService.access(placer.level(), frame.getPos(), placer.getUUID()))
			((ElectricFrameCarrier) frame).forest$frameLink(bound(placer.getUUID()));
	}

	public static InteractionResult inspect(ServerPlayer player, ItemFrame frame) {
		var level = player.level();
		var at = frame.getPos();
		if (frame.level() != level || !player.isWithinEntityInteractionRange(frame, 0)
				|| !ElectricService.access(level, at, player.getUUID())
				|| !CivicRuntime.allowed(player, at, true))
			return InteractionResult.FAIL;
		var carrier = (ElectricFrameCarrier) frame;
		var raw = carrier.forest$frameLink();
		var owner = owner(raw);
		// A tag that exists but fails to parse is refused rather than adopted, so it is never
		// overwritten here.
		if (raw != null && owner == null) {
			player.sendOverlayMessage(ElectricMenu.text("frame.recovery"));
			return InteractionResult.FAIL;
		}
		if (owner != null && !owner.equals(player.getUUID())) {
			player.sendOverlayMessage(ElectricMenu.text("frame.foreign"));
			return InteractionResult.FAIL;
		}
		// Sneaking on an unbound frame claims it, and neighbours reading output signal at the
		// frame's position are told to update.
		if (owner == null && player.isShiftKeyDown()) {
			carrier.forest$frameLink(bound(player.getUUID()));
			level.updateNeighbourForOutputSignal(at, Blocks.AIR);
			player.sendOverlayMessage(ElectricMenu.text("frame.adopted"));
			return InteractionResult.SUCCESS;
		}
		player.sendOverlayMessage(ElectricMenu.text(owner == null ? "frame.unbound" : "frame.inspection",
				frame.getAnalogOutput()));
		return InteractionResult.SUCCESS;
	}

	private ElectricFrameOwnership() {
	}
}
