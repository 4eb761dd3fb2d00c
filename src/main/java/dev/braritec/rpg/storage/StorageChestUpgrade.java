/*
 * Works out which tier a chest can move to, which item and how many of it the step needs, and
 * carries the step out for a player. upgrade checks the held stack through next and matches, asks
 * StorageChestTopology for every endpoint, prices the step per endpoint, and runs each endpoint
 * through allowsUpgrade. allowsUpgrade combines the policy set by installAccess with territory
 * checks. Only after all checks pass are contents snapshotted, blocks swapped and contents
 * reloaded; if any swap throws, the snapshots are restored. Until installAccess is called every
 * upgrade is denied, because the default policy rejects all players.
 */
package dev.braritec.rpg.storage;

import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

import org.slf4j.LoggerFactory;

/** Upgrades a chest and its logical pair in place, preserving contents and rolling back on failure. */
public final class StorageChestUpgrade {
    /**
     * Static and shared by all calls; installAccess replaces it outright rather than combining it
     * with the previous policy.
     */
    private static java.util.function.BiPredicate<ServerPlayer, BlockPos> access = (player, pos) -> false;

    private StorageChestUpgrade() {
    }

    /**
     * Rejects null at install time; otherwise the NullPointerException would surface inside
     * allowsUpgrade, which catches it and silently denies.
     */
    public static void installAccess(java.util.function.BiPredicate<ServerPlayer, BlockPos> policy) {
        access = java.util.Objects.requireNonNull(policy);
    }

    /**
     * A plain vanilla chest always goes to GOLD, and a storage chest goes to the tier with the
     * next ordinal. Null means no upgrade: either the block is something else or it already holds
     * the last tier.
     */
    public static StorageChestTier next(BlockState state) {
        if (state.is(Blocks.CHEST)) {
            return StorageChestTier.GOLD;
        }
        if (state.getBlock() instanceof StorageChestBlock storage) {
            int index = storage.tier().ordinal() + 1;
            if (index < StorageChestTier.values().length) {
                return StorageChestTier.values()[index];
            }
        }
        return null;
    }

    /** Returns the namespaced item id needed to upgrade to a tier. */
    public static String ingredient(StorageChestTier tier) {
        return switch (tier) {
            case GOLD -> "minecraft:gold_ingot";
            case BRONZE -> "braritec_rpg:bronze_ingot";
            case IRON -> "minecraft:iron_ingot";
            case STEEL -> "braritec_rpg:steel_ingot";
            case DIAMOND -> "minecraft:diamond";
            case OBSIDIAN -> "braritec_rpg:obsidian_plate";
            case NETHERITE -> "minecraft:netherite_ingot";
            case RESONANT_OBSIDIAN -> "braritec_rpg:resonant_core";
        };
    }

    /** Material cost per chest endpoint for upgrading to a tier. */
    public static int cost(StorageChestTier tier) {
        // Ordinals 0 to 3 cost 8, ordinals 4 and 5 cost 4, and every later tier costs 1. upgrade
        // multiplies this by the endpoint count, so ordinal 2 on a two-block chest costs 16.
        return tier.ordinal() < 4 ? 8 : tier.ordinal() < 6 ? 4 : 1;
    }

    /**
     * Looks up the ingredient id in the item registry and compares the stack's item against it;
     * returns false when the block has no next tier.
     */
    public static boolean matches(BlockState state, ItemStack stack) {
        StorageChestTier next = next(state);
        return next != null && stack.is(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(net.minecraft.resources.Identifier.parse(ingredient(next))));
    }

    public static InteractionResult upgrade(ServerPlayer player, BlockPos pos, ItemStack material) {
        ServerLevel level = player.level();
        // Fails without a message, unlike the later refusals that go through deny.
        if (pos == null || !level.isLoaded(pos)) {
            return InteractionResult.FAIL;
        }
        BlockState state = level.getBlockState(pos);
        StorageChestTier next = next(state);
        // PASS rather than FAIL leaves the interaction to other handling when the block can't be
        // upgraded or the stack holds the wrong item.
        if (next == null || !matches(state, material)) {
            return InteractionResult.PASS;
        }
        List<BlockPos> positions = StorageChestTopology.endpoints(level, pos);
        if (positions.isEmpty()) {
            return deny(player, "denied", 0);
        }
        int cost = cost(next) * positions.size();
        // Players with infinite materials skip this count check and the shrink at the end.
        if (!player.hasInfiniteMaterials() && material.getCount() < cost) {
            return deny(player, "materials", cost);
        }
        // Every endpoint must pass before anything changes. It needs permission from
        // allowsUpgrade, a chest block entity the player can open, and no viewer holding it open;
        // the first failure returns with nothing modified.
        for (BlockPos position : positions) {
            if (!allowsUpgrade(player, position) || !(level.getBlockEntity(position) instanceof ChestBlockEntity chest)
                    || !chest.canOpen(player)) {
                return deny(player, "denied", cost);
            }
            if (ChestBlockEntity.getOpenCount(level, position) != 0) {
                return deny(player, "busy", cost);
            }
        }
        // Unpacking the loot table first means the saved tag holds the generated items instead of
        // a pending loot table.
        List<Snapshot> before = positions.stream().map(position -> {
            ChestBlockEntity chest = (ChestBlockEntity) level.getBlockEntity(position);
            chest.unpackLootTable(player);
            return new Snapshot(position, level.getBlockState(position),
                    chest.saveWithoutMetadata(level.registryAccess()));
        }).toList();
        Block replacement = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("braritec_rpg", next.id()));
        try {
            // All endpoints are emptied before any block is replaced, so a replaced block has
            // nothing to spill; from here the snapshots hold the only copy of the items.
            for (Snapshot snapshot : before) {
                ((ChestBlockEntity) level.getBlockEntity(snapshot.pos())).clearContent();
            }
            for (Snapshot snapshot : before) {
                // Copies FACING, TYPE and WATERLOGGED from the old state so a double chest keeps
                // its orientation and its left and right halves.
                BlockState target = replacement.defaultBlockState()
                        .setValue(ChestBlock.FACING, snapshot.state().getValue(ChestBlock.FACING))
                        .setValue(ChestBlock.TYPE, snapshot.state().getValue(ChestBlock.TYPE))
                        .setValue(ChestBlock.WATERLOGGED, snapshot.state().getValue(ChestBlock.WATERLOGGED));
                // These flags update clients without notifying neighbours, so nothing reacts while
                // only part of the pair is replaced. A refused setBlock throws into the rollback.
                if (!level.setBlock(snapshot.pos(), target, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
                    throw new IllegalStateException("Could not replace storage chest");
                }
                // The old contents are loaded from the snapshot tag into the new block entity,
                // which is marked changed so the level saves it.
                if (level.getBlockEntity(snapshot.pos()) instanceof StorageChestBlockEntity storage) {
                    storage.loadWithComponents(TagValueInput.create(
                            ProblemReporter.DISCARDING, level.registryAccess(), snapshot.data()));
                    storage.setChanged();
                } else {
                    throw new IllegalStateException("Missing upgraded storage block entity");
                }
            }
        } catch (RuntimeException failure) {
            // Empties whatever chest entity now stands at each endpoint, old or new, before
            // putting back the saved state and contents.
            for (Snapshot snapshot : before) {
                if (level.getBlockEntity(snapshot.pos()) instanceof ChestBlockEntity chest) {
                    chest.clearContent();
                }
            }
            for (Snapshot snapshot : before) {
                level.setBlock(snapshot.pos(), snapshot.state(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                if (level.getBlockEntity(snapshot.pos()) instanceof ChestBlockEntity chest) {
                    chest.loadWithComponents(TagValueInput.create(
                            ProblemReporter.DISCARDING, level.registryAccess(), snapshot.data()));
                    chest.setChanged();
                } else {
                    // A chest that can't be restored stops the rollback and throws with the
                    // original failure attached; endpoints after it are left as they are.
                    throw new IllegalStateException("Chest rollback failed; snapshot=" + snapshot.pos(), failure);
                }
            }
            LoggerFactory.getLogger("ForestStorage").error("Storage upgrade rolled back at {}", pos, failure);
            return deny(player, "failed", cost);
        }
        // Neighbours learn of the new blocks only once every endpoint has been replaced.
        for (BlockPos position : positions) {
            level.updateNeighborsAt(position, replacement);
        }
        // Material is taken only here, after all blocks are final.
        if (!player.hasInfiniteMaterials()) {
            material.shrink(cost);
        }
        return InteractionResult.SUCCESS;
    }

    /**
     * Denies in the lobby and arena dimensions, for spectators and for unloaded positions.
     * Otherwise the installed policy and the BUILD, ACCESS and AUTOMATION territory checks must
     * all agree, and any runtime exception counts as a denial.
     */
    private static boolean allowsUpgrade(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        String dimension = level.dimension().identifier().toString();
        if (!level.isLoaded(pos)
                || player.isSpectator()
                || dimension.equals("braritec_rpg:official_lobby")
                || dimension.equals("braritec_rpg:official_arena")) {
            return false;
        }
        try {
            return access.test(player, pos)
                    && TerritoryCompatibility.allows(level, pos, player.getUUID(),
                            TerritoryCompatibility.Action.BUILD)
                    && TerritoryCompatibility.allows(level, pos, player.getUUID(),
                            TerritoryCompatibility.Action.ACCESS)
                    && TerritoryCompatibility.allows(level, pos, player.getUUID(),
                            TerritoryCompatibility.Action.AUTOMATION);
        } catch (RuntimeException failure) {
            return false;
        }
    }

    /**
     * Sends the key storage.braritec_rpg.upgrade.<reason> with the cost as its argument, using
     * the overlay flag, and always returns FAIL.
     */
    private static InteractionResult deny(ServerPlayer player, String reason, int cost) {
        player.sendSystemMessage(Component.translatable(
                "storage.braritec_rpg.upgrade." + reason, cost), true);
        return InteractionResult.FAIL;
    }

    /**
     * Holds what rollback needs for one endpoint: its position, its state before the upgrade, and
     * its saved block-entity tag.
     */
    private record Snapshot(BlockPos pos, BlockState state, net.minecraft.nbt.CompoundTag data) {
    }
}
