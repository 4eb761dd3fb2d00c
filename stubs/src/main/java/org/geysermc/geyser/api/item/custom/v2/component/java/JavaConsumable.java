// Stand-in for Geyser's JavaConsumable: how long an item takes to use and the animation shown.
package org.geysermc.geyser.api.item.custom.v2.component.java;

public record JavaConsumable(float consumeSeconds, Animation animation) {
    public static JavaConsumable of(float consumeSeconds, Animation animation) {
        return new JavaConsumable(consumeSeconds, animation);
    }

    // Named like Java's item use animations so they map by name.
    public enum Animation {
        NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH, BUNDLE, TRIDENT
    }
}
