/*
 * Registers one block and matching block item per wayplate color and lists those items in the
 * vanilla functional blocks creative tab. It installs the anchor lookup that WayplateService uses,
 * where each plate maps to the beacon claim covering it. A claim with area size 16 and its beacon
 * at x 100 gives an anchor from x 92 to 107, and z is bounded the same way. It then schedules the
 * per-server wayplate tick and drops the per-server throttle state when a server stops.
 */
package dev.braritec.rpg.wayplate;

import dev.braritec.rpg.fortification.FortificationCatalog;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimState;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;

public final class FabricWayplateContent {
    public static void initialize() {
        for (WayplateColor color : WayplateColor.values()) {
            WayplateBlock b = new WayplateBlock(color);
            // The block is registered first so the item built on the next line wraps the same
            // registered instance under the same id.
            Registry.register(BuiltInRegistries.BLOCK, color.id(), b);
            Registry.register(BuiltInRegistries.ITEM, color.id(), new BlockItem(b, FortificationCatalog.itemProperties(color.path())));
        }
        // Looks each item up by the color id registered above, so this relies on the registration
        // loop having run.
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("functional_blocks"))).register((CreativeModeTabEvents.ModifyOutput) e -> { for (WayplateColor color : WayplateColor.values()) { e.accept(BuiltInRegistries.ITEM.getValue(color.id())); } });
        // Wayplate anchors follow the beacon claim covering the plate
        WayplateService.install((p, pos) -> { BeaconClaim claim = BeaconClaimState.get(p.level().getServer()).claimAt(p.level().dimension().identifier().toString(), pos, System.currentTimeMillis()); if (claim == null) { return null; } int half = claim.areaSize() / 2; return new WayplateAccess.Anchor(claim.claimId().toString(), claim.beaconPos(), claim.beaconPos().getX() - half, claim.beaconPos().getX() + half - 1, claim.beaconPos().getZ() - half, claim.beaconPos().getZ() + half - 1, claim.isAuthorized(p.getUUID())); });
        // Until this install runs, WayplateService answers every lookup with null and every travel
        // attempt reports NO_BEACON.
        RpgServerTickCoordinator.register("wayplates", 2, WayplateService::tick);
        // Clearing on stop keeps throttle ticks from one server run out of the next.
        ServerLifecycleEvents.SERVER_STOPPED.register((ServerLifecycleEvents.ServerStopped) WayplateService::clear);
    }
}
