/*
 * Registers the melee weapon, siege, turret, mill and electric content with the game registries
 * and adds it to creative tabs. It also installs the callbacks those subsystems use to check
 * player protection, siege sessions and player energy. Everything runs inside initialize, where
 * each block is registered before the item that wraps it. Creative tab listeners only list items
 * that were registered here, adding them when a tab's contents are built.
 */
package dev.braritec.rpg.industry.electric;

import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyService;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mill.MillCatalog;
import dev.braritec.rpg.industry.mill.MillRuntime;
import dev.braritec.rpg.industry.siege.BallistaAmmunition;
import dev.braritec.rpg.industry.siege.SiegePlatform;
import dev.braritec.rpg.industry.siege.catapult.CatapultStructure;
import dev.braritec.rpg.industry.siege.ram.RamHeads;
import dev.braritec.rpg.industry.turret.TurretInventoryJournal;
import dev.braritec.rpg.industry.turret.TurretPlatform;
import dev.braritec.rpg.industry.turret.TurretRune;
import dev.braritec.rpg.industry.turret.TurretRuneItem;
import dev.braritec.rpg.industry.weapons.MeleeFamily;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionAttachments;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.SiegeSessionState;

import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

public final class FabricElectricContent {
    /**
     * Each id can be registered only once, so this is meant to run a single time at startup.
     */
    public static void initialize() {
        // Each melee weapon is registered under its own id and then listed in the combat tab.
        for (var weapon : MeleeFamily.values())
            Registry.register(BuiltInRegistries.ITEM, weapon.id(), weapon.create());
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(event -> {
            for (var weapon : MeleeFamily.values()) event.accept(weapon.item());
        });
        TurretInventoryJournal.register();
        TurretPlatform.install(
                new TurretPlatform.Backend() {
                    // Turret targets count as protected while new-player PvP protection is active.
                    @Override public boolean protectedPlayer(ServerPlayer p) {
                        return NewPlayerPvpProtectionAttachments.isActive(p);
                    }

                    @Override
                    public boolean siegeAttacker(ServerPlayer owner,
                            BlockPos origin, ServerPlayer target) {
                        // A target counts as a siege attacker only when the claim at origin
                        // belongs to the turret's owner and the target is among that claim's
                        // active attackers right now; no claim gives false.
                        var claim = BeaconClaimService.activeClaim(owner.level(), origin);
                        return claim != null && claim.ownerId().equals(owner.getUUID())
                                && SiegeSessionState.get(owner.level().getServer()).activeAttackerIds(
                                claim.claimId(), System.currentTimeMillis()).contains(target.getUUID());
                    }
                });

        // The same key names both the registry entry and the item's properties.
        Registry.register(BuiltInRegistries.ITEM, BallistaAmmunition.KEY,
                new Item(new Item.Properties().setId(ResourceKey.create(
                        Registries.ITEM, BallistaAmmunition.KEY))));
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.COMBAT).register(event -> {
            event.accept(ElectricCatalog.item("mooring_ballista"));
            event.accept(BuiltInRegistries.ITEM.getValue(
                    BallistaAmmunition.KEY));
            event.accept(ElectricCatalog.item("support_catapult"));
            event.accept(ElectricCatalog.item("siege_ram"));
            for (var head : RamHeads.values()) event.accept(head.item());
        });
        // Returns true only for a player not authorized on the claim at pos, while the claim owner
        // is online and the player is an active attacker; no claim or an offline owner gives
        // false.
        SiegePlatform.install((p, pos) -> {
            BeaconClaim claim = BeaconClaimService.activeClaim(p.level(), pos);
            if (claim == null || claim.isAuthorized(p.getUUID())
                    || p.level().getServer().getPlayerList().getPlayer(claim.ownerId()) == null) return false;
            return SiegeSessionState.get(p.level().getServer()).activeAttackerIds(
                    claim.claimId(), System.currentTimeMillis()).contains(p.getUUID());
        });
        for (var head : RamHeads.values())
            Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(head.id), head.create());
        for (var rune : TurretRune.values())
            Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(rune.id), new TurretRuneItem(rune));
        // Mills spend through PlayerEnergyService, and the affordability check requires the player
        // not to be exhausted and to hold at least n energy, so 5 energy affords n = 5 but not 6.
        MillRuntime.energy(PlayerEnergyService::trySpend, (p, n) -> {
            var data = PlayerEnergyAttachments.getOrCreate(p); return !data.exhausted() && data.energyLevel() >= n;
        });

        for (var name : MillCatalog.ITEMS)
            Registry.register(BuiltInRegistries.ITEM, IndustryCatalog.id(name), MillCatalog.create(name));
        // The catapult part is registered as a block only, without an item.
        Registry.register(BuiltInRegistries.BLOCK, CatapultStructure.PART, CatapultStructure.createPart());

        // The block is registered first because its BlockItem is built from the returned instance,
        // using the catalog's properties for that name.
        for (var name : ElectricCatalog.BLOCKS) {
            Block block = Registry.register(BuiltInRegistries.BLOCK,
                    ElectricCatalog.id(name), ElectricCatalog.create(name));
            Registry.register(BuiltInRegistries.ITEM, ElectricCatalog.id(name),
                    new BlockItem(block, ElectricCatalog.properties(name).useBlockDescriptionPrefix()));
        }
        Registry.register(BuiltInRegistries.ITEM, ElectricCatalog.id("inspector"), new ElectricInspector());
        // The ingredient and food tabs are addressed by vanilla identifiers through ResourceKey
        // instead of CreativeModeTabs constants.
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("ingredients")))
                .register(event -> {
                    event.accept(MillCatalog.item("flour"));
                    event.accept(MillCatalog.item("dough"));
                    for (var id : List.of("spindle_yarn", "woven_fabric", "woven_tunic",
                            "woven_trousers", "pressed_briquette")) event.accept(MillCatalog.item(id));
                });
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(
                Registries.CREATIVE_MODE_TAB, Identifier.withDefaultNamespace("food_and_drinks")))
                .register(event -> event.accept(MillCatalog.item("hearth_flatbread")));
        Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, ElectricCatalog.id("device"),
                ElectricCatalog.createType());
        // Sensors are skipped in the appended list; the weather and lunar
        // detectors are placed after the daylight detector instead.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.REDSTONE_BLOCKS).register(event -> {
            for (var name : ElectricCatalog.BLOCKS)
                if (!SkyDetectors.sensor(name)) event.accept(ElectricCatalog.item(name));
            event.insertAfter(Items.DAYLIGHT_DETECTOR, ElectricCatalog.item("rain_detector"),
                    ElectricCatalog.item("storm_detector"), ElectricCatalog.item("lunar_detector"));
            event.accept(ElectricCatalog.item("inspector"));
            for (var rune : TurretRune.values()) event.accept(rune.item());
        });
    }

    private FabricElectricContent() {}
}
