/*
 * Reads and writes two markers in an item stack's custom data: a silver charge count and a
 * starsteel reinforced flag. A stack without custom data reads as zero charges and not reinforced.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class MineralItemData {
	static final String SILVER_CHARGES = "braritec_rpg_silver_charges";
	static final String STARSTEEL_REINFORCED = "braritec_rpg_starsteel_reinforced";

	private MineralItemData() {
	}

	/**
	 * Reads from a copy of the stored tag, and a missing key yields 0.
	 */
	public static int silverCharges(ItemStack stack) {
		return stack.getOrDefault(
				DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY)
				.copyTag().getIntOr(SILVER_CHARGES, 0);
	}

	/**
	 * Negative counts are stored as 0, so decrementing from 0 stays at 0.
	 */
	public static void setSilverCharges(ItemStack stack, int charges) {
		net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, stack,
				tag -> tag.putInt(SILVER_CHARGES, Math.max(0, charges)));
	}

	/**
	 * A missing key reads as false.
	 */
	public static boolean reinforced(ItemStack stack) {
		return stack.getOrDefault(
				DataComponents.CUSTOM_DATA, net.minecraft.world.item.component.CustomData.EMPTY)
				.copyTag().getBooleanOr(STARSTEEL_REINFORCED, false);
	}

	/**
	 * Only sets the flag. Nothing in this code clears it.
	 */
	public static void reinforce(ItemStack stack) {
		net.minecraft.world.item.component.CustomData.update(DataComponents.CUSTOM_DATA, stack,
				tag -> tag.putBoolean(STARSTEEL_REINFORCED, true));
	}
}
