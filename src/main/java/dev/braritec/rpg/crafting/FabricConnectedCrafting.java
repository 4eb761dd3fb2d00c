/*
 * Hooks connected crafting into Fabric. A single runtime is built around a platform adapter that
 * checks authorization, resolves stock containers, reads the player's lock mask and sends
 * snapshots. initialize registers the snapshot payload codec for clientbound play. It also
 * registers a block-use hook that opens that runtime when a player uses a table block.
 */
package dev.braritec.rpg.crafting;

import dev.braritec.rpg.archive.ResonanceArchiveService;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.botany.ApiaryProducts;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.official.OfficialSecurityService;
import dev.braritec.rpg.territory.BeaconClaimService;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class FabricConnectedCrafting {
    private FabricConnectedCrafting() {}

    private static final ConnectedCraftingRuntime RUNTIME = new ConnectedCraftingRuntime(new ConnectedCraftingRuntime.Platform() {
        public boolean authorized(ServerPlayer p) { return OfficialSecurityService.isAuthorized(p); }
        // Archive access takes the archive service's containers. Otherwise stock comes from
        // containers next to a table whose claim allows storage automation, with each adjacent
        // position checked by the same claim rule. Returns null when the block is not a table or
        // the claim forbids it.
        public List<Container> resolve(ServerPlayer p, BlockPos table, boolean archive) {
            return archive ? ResonanceArchiveService.craftingContainers(p, table)
                    : IndustryCatalog.isTable(p.level().getBlockState(table))
                    && BeaconClaimService.allowsStorageAutomation(p, table)
                    ? ConnectedStores.adjacent(p, table, pos -> BeaconClaimService.allowsStorageAutomation(p, pos))
                    : null;
        }
        public long locks(ServerPlayer p) { return InventoryLockAttachments.get(p).lockedMask(); }
        public void send(ServerPlayer p, CraftingProtocol.Snapshot s) {
            // Sends only to clients that can receive this payload type; others get nothing,
            // without error.
            if (ServerPlayNetworking.canSend(p, CraftingProtocol.Snapshot.TYPE)) ServerPlayNetworking.send(p, s);
        }
    });

    public static ConnectedCraftingRuntime runtime() { return RUNTIME; }

    public static void initialize() {
        PayloadTypeRegistry.clientboundPlay().register(CraftingProtocol.Snapshot.TYPE, CraftingProtocol.Snapshot.CODEC);
        UseBlockCallback.EVENT.register((p, level, hand, hit) -> {
            // Off-hand use, sneaking and blocks that are not tables fall through to normal
            // handling.
            if (hand != InteractionHand.MAIN_HAND || p.isShiftKeyDown()
                    || !IndustryCatalog.isTable(level.getBlockState(hit.getBlockPos())))
                return InteractionResult.PASS;
            ItemStack held = p.getItemInHand(hand);
            // Apiary honeycomb on a vanilla crafting table keeps its own interaction.
            if (level.getBlockState(hit.getBlockPos()).is(Blocks.CRAFTING_TABLE) && held.is(Items.HONEYCOMB)
                    && ApiaryProducts.origin(held) >= 0) return InteractionResult.PASS;
            // On the server a failed open cancels the use with FAIL. For a player that is not a
            // ServerPlayer the open is skipped and SUCCESS is returned. The archive flag is always
            // false here.
            return p instanceof ServerPlayer server && !RUNTIME.open(server, hit.getBlockPos(), false)
                    ? InteractionResult.FAIL : InteractionResult.SUCCESS;
        });
    }
}
