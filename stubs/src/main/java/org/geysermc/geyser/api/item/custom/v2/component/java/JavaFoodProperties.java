// Stand-in for Geyser's JavaFoodProperties: nutrition, saturation and whether it can always be eaten.
package org.geysermc.geyser.api.item.custom.v2.component.java;

public record JavaFoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
    public static JavaFoodProperties of(int nutrition, float saturation, boolean canAlwaysEat) {
        return new JavaFoodProperties(nutrition, saturation, canAlwaysEat);
    }
}
