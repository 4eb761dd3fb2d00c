/*
 * Registers the single hearth stone item under a fixed key and adds it to the vanilla tools and
 * utilities creative tab. Its travel gate combines the security and lobby services and runs after
 * the stone's own state checks.
 */
package dev.braritec.rpg.travel;

import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.official.OfficialSecurityService;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class HearthStoneItems {
    private static final ResourceKey<Item> KEY =
        ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("braritec_rpg", "hearth_stone"));

    /**
     * Registration runs when this class is initialized, which calling initialize causes before the
     * tab listener is added.
     */
    public static final Item HEARTH_STONE = Registry.register(
        BuiltInRegistries.ITEM,
        KEY,
        new HearthStoneItem(
            HearthStoneItem.properties(KEY),
            // Only authorized players outside the lobby and the arena may travel home.
            player -> OfficialSecurityService.isAuthorized(player)
                && !OfficialLobbyService.isLobbyPlayer(player)
                && !OfficialLobbyService.isArenaPlayer(player)
        )
    );

    private HearthStoneItems() {
    }

    public static void initialize() {
        CreativeModeTabEvents.modifyOutputEvent(
            ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("tools_and_utilities"))
        ).register(entries -> entries.accept(HEARTH_STONE));
    }
}
