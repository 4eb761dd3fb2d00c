/*
 * Item form of a tiered chest, whose tooltip lists its single and double capacity, a note that its
 * contents drop, and the cost of the next upgrade when there is one. The upgrade lines come from
 * StorageChestUpgrade, looked up from the block's default state.
 */
package dev.braritec.rpg.storage;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

public final class StorageChestItem extends BlockItem {
    public StorageChestItem(StorageChestBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> output,
            TooltipFlag flag) {
        super.appendHoverText(stack, context, display, output, flag);
        StorageChestBlock block = (StorageChestBlock) getBlock();
        // The second number assumes a double chest, so GOLD shows 36 and 72 slots.
        output.accept(Component.translatable("storage.braritec_rpg.capacity", block.tier().slots(),
                        block.tier().slots() * 2)
                .withStyle(ChatFormatting.GRAY));
        output.accept(Component.translatable("storage.braritec_rpg.contents_drop").withStyle(ChatFormatting.DARK_GRAY));
        // null means no further tier, and no upgrade hint is shown.
        StorageChestTier next = StorageChestUpgrade.next(block.defaultBlockState());
        if (next != null) {
            // The ingredient is kept as an id string and parsed into an item so the tooltip can
            // show its hover name.
            Item ingredient = BuiltInRegistries.ITEM.getValue(Identifier.parse(StorageChestUpgrade.ingredient(next)));
            output.accept(Component.translatable("storage.braritec_rpg.upgrade.hint",
                            StorageChestUpgrade.cost(next), ingredient.getDefaultInstance().getHoverName())
                    .withStyle(ChatFormatting.GRAY));
        }
        // Tiers above 6 rows (STEEL and up) also get the scroll note.
        if (block.tier().rows() > 6) {
            output.accept(Component.translatable("storage.braritec_rpg.scroll").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
