// Stand-in for Minecraft's net.minecraft.core.dispenser.DefaultDispenseItemBehavior: runs execute and hands back what is left.
package net.minecraft.core.dispenser;

import net.minecraft.world.item.ItemStack;

public class DefaultDispenseItemBehavior implements DispenseItemBehavior {
    @Override
    public ItemStack dispense(BlockSource source, ItemStack stack) {
        ItemStack result = execute(source, stack);
        playSound(source);
        return result;
    }

    protected ItemStack execute(BlockSource source, ItemStack stack) {
        stack.split(1);
        return stack;
    }

    protected void playSound(BlockSource source) {
    }
}
