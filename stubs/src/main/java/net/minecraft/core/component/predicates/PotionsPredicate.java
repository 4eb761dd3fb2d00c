// Stand-in for Minecraft's net.minecraft.core.component.predicates.PotionsPredicate: accepts the potions in a set (any potion when the set is absent).
package net.minecraft.core.component.predicates;

import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.alchemy.Potion;

public record PotionsPredicate(Optional<HolderSet<Potion>> potions) {
    public static PotionsPredicate ofPotion(Holder<Potion> potion) {
        return new PotionsPredicate(Optional.of(HolderSet.direct(potion)));
    }

    public boolean matches(Holder<Potion> potion) {
        if (potions.isEmpty()) return true;
        for (Holder<Potion> candidate : potions.get()) if (candidate.is(potion)) return true;
        return false;
    }
}
