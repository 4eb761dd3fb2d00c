// Stand-in for Geyser's JavaEquippable: the equipment slot an item goes in.
package org.geysermc.geyser.api.item.custom.v2.component.java;

public record JavaEquippable(EquipmentSlot slot) {
    public static JavaEquippable of(EquipmentSlot slot) {
        return new JavaEquippable(slot);
    }

    // Named like Java's equipment slots so they map by name.
    public enum EquipmentSlot {
        MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE
    }
}
