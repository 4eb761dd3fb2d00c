/*
 * Adds death waypoint lines to the recovery compass tooltip from the local player's attachments.
 * The player's rank sets how many slots are unlocked, and the history supplies the entries and the
 * selected index. The tooltip shows a header with shown and unlocked counts, one line per visible
 * entry with the selected one highlighted, a next-slot hint and a use hint. Nothing is added for
 * other items or when no player exists.
 */
package dev.braritec.rpg.client.navigation;

import dev.braritec.rpg.death.DeathWaypoint;
import dev.braritec.rpg.death.DeathWaypointAttachments;
import dev.braritec.rpg.death.DeathWaypointHistory;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;

import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;

/** Lists the player's death waypoints in the recovery compass tooltip. */
public final class DeathWaypointTooltipClient {
	private static boolean initialized;

	private DeathWaypointTooltipClient() {
	}

	/**
	 * The flag keeps repeated calls from registering append a second time.
	 */
	public static void initialize() {
		if (initialized)
			return;
		initialized = true;
		ItemTooltipCallback.EVENT.register(DeathWaypointTooltipClient::append);
	}

	private static void append(ItemStack stack, Item.TooltipContext context, TooltipFlag flag, List<Component> lines) {
		if (!stack.is(Items.RECOVERY_COMPASS))
			return;
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null)
			return;
		int rank = PlayerProgressionAttachments.get(minecraft.player).rpgRank();
		DeathWaypointHistory history = DeathWaypointAttachments.get(minecraft.player);
		int capacity = DeathWaypointHistory.unlockedSlots(rank);
		// Entries past the unlocked capacity are not listed: 4 entries with capacity 2 give two
		// lines and a header of 2 and 2.
		int visible = Math.min(history.entries().size(), capacity);
		lines.add(Component.translatable("death_waypoints.braritec_rpg.tooltip.header",
						visible, capacity).withStyle(ChatFormatting.GOLD));
		for (int index = 0; index < visible; index++) {
			DeathWaypoint waypoint = history.entries().get(index);
			// Each entry passes its 1-based number, block position and dimension path; a selected
			// index beyond the visible entries highlights nothing.
			lines.add(Component.translatable(index == history.selectedIndex()
									? "death_waypoints.braritec_rpg.tooltip.entry.selected"
									: "death_waypoints.braritec_rpg.tooltip.entry",
							index + 1, waypoint.position().getX(), waypoint.position().getY(),
							waypoint.position().getZ(), waypoint.dimensionPath())
					.withStyle(index == history.selectedIndex() ? ChatFormatting.AQUA : ChatFormatting.GRAY));
		}
		// The hint appears only while capacity is below 5 and passes capacity times 25, so
		// capacity 3 passes 75.
		if (capacity < 5)
			lines.add(Component.translatable("death_waypoints.braritec_rpg.tooltip.next_slot",
					capacity * 25).withStyle(ChatFormatting.DARK_GRAY));
		lines.add(Component.translatable("death_waypoints.braritec_rpg.tooltip.use")
				.withStyle(ChatFormatting.DARK_GRAY));
	}
}
