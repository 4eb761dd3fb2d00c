/*
 * Item whose lore is set at construction and shown as two lines in the tooltip.
 */
package dev.braritec.rpg.challenge;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemLore;

final class DungeonRelicItem extends Item {
    DungeonRelicItem(Item.Properties properties, String path) {
        // The first line is a shared dark-gray slot line. The second is a gray effect line whose
        // translation key is built from path, so each registered path needs a matching ".effect"
        // key.
        super(properties.component(DataComponents.LORE,
                new ItemLore(List.of(
                        Component.translatable("item.braritec_rpg.dungeon_relic.slot")
                                .withStyle(ChatFormatting.DARK_GRAY),
                        Component.translatable("item.braritec_rpg." + path + ".effect")
                                .withStyle(ChatFormatting.GRAY)))));
    }
}
