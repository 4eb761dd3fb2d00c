/*
 * Lists the payloads a catapult can send toward a colony, chosen by a string stored on the
 * electric node, and cycles through them in declaration order. from falls back to BREAD for any
 * unknown id, including null, so a node with no stored choice behaves as BREAD.
 */
package dev.braritec.rpg.industry.siege.catapult;

import dev.braritec.rpg.industry.electric.ElectricNode;

import java.util.Locale;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;

public enum CatapultPayload {
    BREAD,
    HEALING,
    REGENERATION,
    FIRE_RESISTANCE;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static CatapultPayload from(String id) {
        for (CatapultPayload value : values())
            if (value.id().equals(id)) return value;
        return BREAD;
    }

    public static CatapultPayload selected(ElectricNode node) {
        return from(node.string("cat_colony_payload"));
    }

    public boolean accepts(ItemStack stack) {
        // Bread counts only when it has no component changes, so renamed or otherwise altered
        // bread is rejected.
        if (this == BREAD) return stack.is(Items.BREAD) && stack.getComponentsPatch().isEmpty();
        if (!CatapultAmmunition.potion(stack)) return false;
        var contents = stack.get(DataComponents.POTION_CONTENTS);
        return switch (this) {
            case HEALING -> contents.is(Potions.HEALING);
            case REGENERATION -> contents.is(Potions.REGENERATION);
            case FIRE_RESISTANCE -> contents.is(Potions.FIRE_RESISTANCE);
            // Unreachable in practice, because BREAD has already returned above.
            default -> throw new IllegalStateException();
        };
    }

    public String action() {
        return "colony_" + id();
    }

    public int control() {
        // Each value gets a consecutive number from its position: BREAD is 22, HEALING is 23 and
        // FIRE_RESISTANCE is 25.
        return 22 + ordinal();
    }

    public CatapultPayload next() {
        // Wraps around, so FIRE_RESISTANCE.next() is BREAD.
        return values()[(ordinal() + 1) % values().length];
    }
}
