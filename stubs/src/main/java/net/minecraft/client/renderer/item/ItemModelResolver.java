// Stand-in for Minecraft's ItemModelResolver: fills item render states.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Only stores stack and context; the game resolves the item's model layers here.
 */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, Level level, LivingEntity entity, int seed) {
        state.clear();
        state.stack = stack;
        state.context = context;
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        state.clear();
        state.stack = stack;
        state.context = context;
    }
}
