// Stand-in for Minecraft's net.minecraft.world.item.component.Consumables: common consumable settings.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemUseAnimation;

public class Consumables {
    public static final Consumable DEFAULT_FOOD = new Consumable(1.6F, ItemUseAnimation.EAT, true, List.of());
    public static final Consumable DEFAULT_DRINK = new Consumable(1.6F, ItemUseAnimation.DRINK, false, List.of());
}
