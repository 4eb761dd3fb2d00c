// Stand-in for Geyser's JavaItemDataComponents: the Java item properties a custom item definition can carry.
package org.geysermc.geyser.api.item.custom.v2.component.java;

import org.geysermc.geyser.api.item.custom.v2.component.DataComponent;

public class JavaItemDataComponents {
    public static final DataComponent<Integer> MAX_STACK_SIZE = DataComponent.of("minecraft:max_stack_size");
    public static final DataComponent<Integer> MAX_DAMAGE = DataComponent.of("minecraft:max_damage");
    public static final DataComponent<JavaFoodProperties> FOOD = DataComponent.of("minecraft:food");
    public static final DataComponent<JavaConsumable> CONSUMABLE = DataComponent.of("minecraft:consumable");
    public static final DataComponent<JavaEquippable> EQUIPPABLE = DataComponent.of("minecraft:equippable");
    public static final DataComponent<Integer> ENCHANTABLE = DataComponent.of("minecraft:enchantable");
    public static final DataComponent<JavaTool> TOOL = DataComponent.of("minecraft:tool");

    private JavaItemDataComponents() {
    }
}
