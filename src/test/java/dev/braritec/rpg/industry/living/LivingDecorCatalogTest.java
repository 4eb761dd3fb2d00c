/*
 * Checks the decorative block catalog (LivingDecorCatalog): thirty bundled pieces registered as
 * decor blocks with items, and the piece bounds that reject malformed entries.
 */
package dev.braritec.rpg.industry.living;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import dev.braritec.rpg.TestServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import org.junit.jupiter.api.Test;

class LivingDecorCatalogTest {
    /* Every bundled piece is registered as a decor block with its block item. */
    @Test
    void thirtyPiecesRegistered() {
        TestServer.host();
        assertEquals(30, LivingDecorCatalog.ALL.size());
        for (LivingDecorCatalog.Piece piece : LivingDecorCatalog.ALL) {
            assertInstanceOf(LivingDecorBlock.class, BuiltInRegistries.BLOCK.getValue(LivingDecorCatalog.id(piece)), piece.id());
            assertInstanceOf(BlockItem.class, LivingDecorCatalog.item(piece), piece.id());
        }
    }

    /* Bad ids, sets, light levels and empty or out-of-cube boxes are rejected. */
    @Test
    void pieceBoundsRejected() {
        List<List<Double>> box = List.of(List.of(0.0, 0.0, 0.0, 16.0, 8.0, 16.0));
        new LivingDecorCatalog.Piece("living_ok", "port", "wood", "minecraft:block/stone", "a", "b", 12, box);
        assertThrows(IllegalArgumentException.class, () -> new LivingDecorCatalog.Piece("dock", "port", "wood", "minecraft:block/stone", "a", "b", 0, box));
        assertThrows(IllegalArgumentException.class, () -> new LivingDecorCatalog.Piece("living_ok", "moon", "wood", "minecraft:block/stone", "a", "b", 0, box));
        assertThrows(IllegalArgumentException.class, () -> new LivingDecorCatalog.Piece("living_ok", "port", "wood", "minecraft:block/stone", "a", "b", 13, box));
        assertThrows(IllegalArgumentException.class, () -> new LivingDecorCatalog.Piece("living_ok", "port", "wood", "minecraft:block/stone", "a", "b", 0,
            List.of(List.of(0.0, 0.0, 0.0, 17.0, 8.0, 16.0))));
        assertThrows(IllegalArgumentException.class, () -> new LivingDecorCatalog.Piece("living_ok", "port", "wood", "minecraft:block/stone", "a", "b", 0,
            List.of(List.of(4.0, 0.0, 0.0, 4.0, 8.0, 16.0))));
    }
}
