/*
 * Exposes the item display entity's item setter, display-transform setter and item getter under
 * prefixed names, so code outside the class can set and read what an item display shows and how it
 * is rendered.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Display.ItemDisplay.class)
public interface ShipItemDisplayAccess {
    @Invoker("setItemStack") void forest$shipItem(ItemStack stack);
    @Invoker("setItemTransform") void forest$shipContext(ItemDisplayContext context);
    @Invoker("getItemStack") ItemStack forest$readShipItem();
}
