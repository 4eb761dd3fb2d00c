/*
 * Decides which item stacks a ballista accepts as bolts.
 */
package dev.braritec.rpg.industry.siege;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class BallistaAmmunition {
	public static final String ID = "mooring_bolt";
	public static final Identifier KEY = Identifier.fromNamespaceAndPath("braritec_rpg", ID);
	public static boolean accepts(ItemStack stack) {
		// Only an unaltered stack of braritec_rpg:mooring_bolt passes, which refuses renamed or
		// otherwise changed bolts.
		return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(KEY) && stack.getComponentsPatch().isEmpty();
	}
	private BallistaAmmunition() {}
}
