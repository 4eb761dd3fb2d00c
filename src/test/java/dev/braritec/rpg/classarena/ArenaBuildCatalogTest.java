/*
 * Checks the class-duel build catalogue read from the world folder: the bundled builds load with
 * their enchanted equipment and potions, equipping the vanguard tags every item for the match, and an over-level enchantment, a wrong point total or an
 * out-of-range slot count aborts the load.
 */
package dev.braritec.rpg.classarena;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import dev.braritec.rpg.TestServer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.Test;

/**
 * Each test writes an edited copy of the bundled catalogue to the world folder, where
 * ArenaBuilds.load reads it, and the file that was there before is put back afterwards.
 */
class ArenaBuildCatalogTest {
    /**
     * The path leads to the enchants object of the first equipment entry of the first build, which
     * the invalid-entry test edits.
     */
    private static JsonObject swordEnchants(JsonObject root) {
        return root.getAsJsonArray("builds").get(0).getAsJsonObject().getAsJsonArray("equipment").get(0).getAsJsonObject().getAsJsonObject("enchants");
    }

    /**
     * The steps run in a fixed order: read the bundled resource, apply the edit, write it to
     * class-arena/builds.json, run the body, then restore the previous file.
     */
    private static void withCatalogue(Consumer<JsonObject> edit, ThrowingBody body) throws Exception {
        Path file = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("class-arena/builds.json");
        // null records that no catalogue existed before, so cleanup deletes the written file
        // instead of rewriting old bytes.
        byte[] before = Files.exists(file) ? Files.readAllBytes(file) : null;
        JsonObject root;
        // The resource is parsed again on every call, so an edit made in one call never carries
        // into the next.
        try (var in = ArenaBuilds.class.getResourceAsStream("/data/braritec_rpg/arena/endgame-v1.json")) {
            root = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        edit.accept(root);
        Files.createDirectories(file.getParent());
        Files.writeString(file, root.toString());
        try {
            body.run();
        } finally {
            // This restore runs even when the body throws, so a failed assertion never leaves an
            // edited catalogue behind for later loads.
            if (before == null) Files.delete(file); else Files.write(file, before);
        }
    }

    /**
     * Unlike Runnable, this interface lets the body throw checked exceptions such as those from
     * file access.
     */
    interface ThrowingBody { void run() throws Exception; }

    @Test
    void catalogueLoadsAndEquipsEnchantedMatchItems() throws Exception {
        var server = TestServer.host().server();
        var player = TestServer.host().player();
        var enchantments = server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        // The edit does nothing, so the catalogue loads exactly as bundled: version endgame-v1, 4
        // slots and 4 builds.
        withCatalogue(json -> { }, () -> {
            ArenaBuilds builds = ArenaBuilds.load(server);
            assertEquals("endgame-v1", builds.version);
            assertEquals(4, builds.slots);
            assertEquals(4, builds.all().size());
            try {
                // The vanguard build is equipped with a random UUID; its sword is expected in
                // inventory slot 0 and its armour in the chest slot, each at enchantment level 2.
                builds.equip(player, builds.get("vanguard"), UUID.randomUUID());
                ItemStack sword = player.getInventory().getItem(0);
                assertTrue(sword.is(Items.IRON_SWORD));
                assertEquals(2, EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.SHARPNESS), sword));
                ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
                assertEquals(2, EnchantmentHelper.getItemEnchantmentLevel(enchantments.getOrThrow(Enchantments.PROTECTION), chest));
                // A freshly made iron sword is not temporary, so the mark comes from equip and not
                // from the item type.
                assertTrue(ArenaBuilds.temporary(sword) && ArenaBuilds.temporary(chest));
                assertFalse(ArenaBuilds.temporary(new ItemStack(Items.IRON_SWORD)));
            } finally {
                // Every inventory and equipment slot is cleared, so the match items do not stay on
                // the shared player.
                player.getInventory().clearContent();
                for (EquipmentSlot slot : EquipmentSlot.values()) player.setItemSlot(slot, ItemStack.EMPTY);
                TestServer.run("tick 0");
            }
        });
    }

    @Test
    void invalidEntriesAbortTheWholeLoad() throws Exception {
        var server = TestServer.host().server();
        // Sharpness 9 on the first build's sword exceeds the allowed level, and the error message
        // must start with "Illegal arena enchantment".
        withCatalogue(json -> swordEnchants(json).addProperty("minecraft:sharpness", 9), () ->
                assertTrue(assertThrows(IllegalArgumentException.class, () -> ArenaBuilds.load(server)).getMessage().startsWith("Illegal arena enchantment")));
        // The seventh attribute of the first build is set to 20, which the test expects to move
        // that build's point total off exactly 100.
        withCatalogue(json -> json.getAsJsonArray("builds").get(0).getAsJsonObject().getAsJsonArray("attributes").set(6, new JsonPrimitive(20)), () ->
                assertEquals("Endgame builds must spend exactly 100 points", assertThrows(IllegalArgumentException.class, () -> ArenaBuilds.load(server)).getMessage()));
        // A slot count of 9 is rejected with the bare message "slots".
        withCatalogue(json -> json.addProperty("slots", 9), () ->
                assertEquals("slots", assertThrows(IllegalArgumentException.class, () -> ArenaBuilds.load(server)).getMessage()));
    }
}
