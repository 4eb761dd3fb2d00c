/*
 * Chest menu for 4 to 22 rows, each row size tied to its own registered MenuType by an id that
 * holds the row count. The client builds it with an empty container of the right size; the server
 * passes the real one, and the two sizes must match.
 */
package dev.braritec.rpg.storage;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

public final class StorageChestMenu extends ChestMenu {
    public static final int VISIBLE_ROWS = 6;

    public StorageChestMenu(int syncId, Inventory inventory, int rows) {
        this(syncId, inventory, new SimpleContainer(checkedRows(rows) * 9), rows);
    }

    public StorageChestMenu(int syncId, Inventory inventory, Container container, int rows) {
        // checkedRows runs in type() before the parent gets its row count, so an out-of-range
        // value fails before any lookup.
        super(type(rows), syncId, inventory, container, checkedRows(rows));
        // Guards against a container whose size does not fill exactly rows × 9 slots.
        if (container.getContainerSize() != rows * 9) {
            throw new IllegalArgumentException("Chest capacity mismatch");
        }
    }

    private static int checkedRows(int rows) {
        if (rows < 4 || rows > 22) throw new IllegalArgumentException("Unsupported storage rows: " + rows);
        return rows;
    }

    public static Identifier menuId(int rows) {
        return Identifier.fromNamespaceAndPath("braritec_rpg", "storage_chest_9x" + checkedRows(rows));
    }

    @SuppressWarnings("unchecked")
    public static MenuType<StorageChestMenu> type(int rows) {
        return (MenuType<StorageChestMenu>) BuiltInRegistries.MENU.getValue(menuId(rows));
    }

    public static int clampScrollRow(int row, int totalRows) {
        // Keeps a six-row view inside the grid: 12 rows allow rows 0 to 6, and 6 or fewer allow
        // only 0.
        return Math.clamp(row, 0, Math.max(0, totalRows - VISIBLE_ROWS));
    }
}
