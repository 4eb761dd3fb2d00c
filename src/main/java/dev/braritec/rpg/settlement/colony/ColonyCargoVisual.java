/*
 * Reads and writes a single display item stored on a mob through the Carrier interface, which the
 * mob must implement or the cast fails.
 */
package dev.braritec.rpg.settlement.colony;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;

public final class ColonyCargoVisual {
    public interface Carrier {
        ItemStack forest$colonyCargo();

        void forest$colonyCargo(ItemStack value);
    }

    private ColonyCargoVisual() {
    }

    public static ItemStack of(final Mob mob) {
        return ((Carrier) mob).forest$colonyCargo();
    }

    public static void set(final Mob mob, final ItemStack value) {
        final Carrier carrier = (Carrier) mob;
        // Only one item of the stack is kept. The write is skipped when an equal stack is already
        // stored.
        final ItemStack immutable = value.isEmpty() ? ItemStack.EMPTY : value.copyWithCount(1);
        if (!ItemStack.matches(carrier.forest$colonyCargo(), immutable)) carrier.forest$colonyCargo(immutable);
    }
}
