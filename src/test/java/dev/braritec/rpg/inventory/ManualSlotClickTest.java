/*
 * Checks the manual-click window the slot lock checks rely on: during a plain left click only the
 * clicked slot of that container may change, nothing may outside a click or for other click kinds,
 * and an inner click restores the outer one's slot.
 */
package dev.braritec.rpg.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.inventory.ContainerInput;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ManualSlotClickTest {
    @Test
    void onlyTheClickedSlotMayChangeDuringAPlainLeftClick() {
        Object inventory = new Object();
        Object chest = new Object();
        List<Boolean> seen = new ArrayList<>();
        InventoryLockInteractionPolicy.runMenuClick(ContainerInput.PICKUP, 0, inventory, 12, () -> {
            seen.add(InventoryLockInteractionPolicy.allowsManualSlotMutation(inventory, 12));
            seen.add(InventoryLockInteractionPolicy.allowsManualSlotMutation(inventory, 13));
            seen.add(InventoryLockInteractionPolicy.allowsManualSlotMutation(chest, 12));
            InventoryLockInteractionPolicy.runMenuClick(ContainerInput.PICKUP, 0, chest, 3,
                    () -> seen.add(InventoryLockInteractionPolicy.allowsManualSlotMutation(chest, 3)));
            seen.add(InventoryLockInteractionPolicy.allowsManualSlotMutation(inventory, 12));
        });
        InventoryLockInteractionPolicy.runMenuClick(ContainerInput.QUICK_MOVE, 0, inventory, 12,
                () -> seen.add(InventoryLockInteractionPolicy.allowsManualSlotMutation(inventory, 12)));
        assertEquals(List.of(true, false, false, true, true, false), seen);
        assertFalse(InventoryLockInteractionPolicy.allowsManualSlotMutation(inventory, 12));
    }
}
