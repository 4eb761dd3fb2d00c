/*
 * Marks item stacks as high quality with a boolean flag in their custom data, and reads that flag
 * back. Marking also renames the stack with a translatable name that wraps its current hover name,
 * but only the flag decides the check.
 */
package dev.braritec.rpg.agriculture;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class AgriculturalQuality {
    private static final String QUALITY_KEY = "braritec_rpg_agricultural_quality";

    private AgriculturalQuality() {
    }

    public static void mark(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag ->
                tag.putBoolean(QUALITY_KEY, true));
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "agriculture.braritec_rpg.quality_name", stack.getHoverName()));
    }

    /**
     * A stack with no custom data, or whose tag lacks the key, reads as false.
     */
    public static boolean isHighQuality(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getBooleanOr(QUALITY_KEY, false);
    }
}
