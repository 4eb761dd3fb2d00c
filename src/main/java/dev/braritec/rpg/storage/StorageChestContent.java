/*
 * Registers all chest content once: access rules for upgrades, one block and item per tier, a
 * shared block entity type, menu types and creative tab entries. Order matters: the blocks must be
 * registered before the block entity type, which takes them as its valid set.
 * StorageChestBlockEntity.type and StorageChestMenu.type look these entries up by id later.
 */
package dev.braritec.rpg.storage;

import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class StorageChestContent {
    private static final Map<StorageChestTier, StorageChestBlock> BLOCKS = new EnumMap<>(StorageChestTier.class);
    private static boolean initialized;

    private StorageChestContent() {
    }

    public static void initialize() {
        // Guards against repeat calls, which would register the same ids twice.
        if (initialized) return;
        initialized = true;
        // A player may upgrade a chest when no active beacon claim covers the position, or when
        // the claim authorizes the player's UUID.
        StorageChestUpgrade.installAccess((player, pos) -> {
            BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), pos);
            return claim == null || claim.isAuthorized(player.getUUID());
        });

        for (StorageChestTier tier : StorageChestTier.values()) {
            Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", tier.id());
            ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, id);
            StorageChestBlock block = new StorageChestBlock(tier,
                    BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST).setId(key).strength(3.0F));
            Registry.register(BuiltInRegistries.BLOCK, key, block);
            Registry.register(BuiltInRegistries.ITEM, id, new StorageChestItem(block, new Item.Properties()
                    .setId(ResourceKey.create(Registries.ITEM, id)).useBlockDescriptionPrefix()));
            BLOCKS.put(tier, block);
        }

        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, StorageChestBlockEntity.TYPE_ID,
                new BlockEntityType<>(StorageChestBlockEntity::new, Set.copyOf(BLOCKS.values())));

        // Rows 4 to 22 cover the single GOLD chest (4 rows) up to a double RESONANT_OBSIDIAN chest
        // (2 × 11 = 22 rows); the client factory builds an empty container of that size.
        for (int rows = 4; rows <= 22; rows++) {
            int count = rows;
            Registry.register(BuiltInRegistries.MENU, StorageChestMenu.menuId(rows),
                    new MenuType<>((id, inventory) -> new StorageChestMenu(id, inventory, count),
                            FeatureFlags.VANILLA_SET));
        }

        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("functional_blocks"))).register(entries -> {
            // Adds the blocks in enum order, from the lowest tier to the highest.
            for (StorageChestTier tier : StorageChestTier.values()) entries.accept(BLOCKS.get(tier));
        });
    }

}
