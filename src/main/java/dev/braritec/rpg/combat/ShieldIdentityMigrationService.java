/*
 * Once initialized, a registered task runs every 20 ticks. It replaces legacy iron shields with
 * vanilla shields in each online player's inventory, ender chest and cursor-held stack.
 * transmuteCopy keeps the stack's components while changing the item.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.resonance.ResonanceCombatContent;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Convierte escudos de hierro heredados en escudos vanilla conservando sus componentes. */
public final class ShieldIdentityMigrationService {
    private static final int INTERVAL_TICKS = 20;
    private static boolean initialized;

    private ShieldIdentityMigrationService() {}

    public static synchronized void initialize() {
        // The guard and synchronization make repeated calls register the task only once.
        if (initialized) return;
        initialized = true;
        RpgServerTickCoordinator.register("legacy_iron_shield_migration", INTERVAL_TICKS, server ->
                server.getPlayerList().getPlayers().forEach(player -> {
                    boolean changed = migrate(player.getInventory());
                    changed |= migrate(player.getEnderChestInventory());
                    ItemStack carried = player.containerMenu.getCarried();
                    if (carried.is(ResonanceCombatContent.LEGACY_IRON_SHIELD)) {
                        player.containerMenu.setCarried(carried.transmuteCopy(Items.SHIELD));
                        changed = true;
                    }
                    // The player inventory is marked changed when any of the three places changed,
                    // even if only the ender chest or cursor did.
                    if (changed) player.getInventory().setChanged();
                }));
    }

    static boolean migrate(Container container) {
        boolean changed = false;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.is(ResonanceCombatContent.LEGACY_IRON_SHIELD)) {
                container.setItem(slot, stack.transmuteCopy(Items.SHIELD));
                changed = true;
            }
        }
        // The container is marked changed once after the scan, and only if a slot was replaced.
        if (changed) container.setChanged();
        return changed;
    }
}
