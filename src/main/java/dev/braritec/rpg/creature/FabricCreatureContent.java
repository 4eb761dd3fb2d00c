/*
 * Registers all creature and bestiary content and wires their hooks into the rest of the game.
 * Sounds, entity types with default attributes, items and blocks are registered first, then the
 * spawn placements, which look the types up by id and so must come after them. Finally a discovery
 * hook, an access rule built on beacon claims and territory checks, and creative tab entries are
 * installed.
 */
package dev.braritec.rpg.creature;

import dev.braritec.rpg.creature.bestiary.BestiaryEffigyItem;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiarySpawns;
import dev.braritec.rpg.creature.bestiary.BestiarySpellBlock;
import dev.braritec.rpg.creature.bestiary.BestiaryTypes;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Registers the creature and bestiary content. */
public final class FabricCreatureContent {
    private FabricCreatureContent() {
    }

    @SuppressWarnings("unchecked")
    public static void initialize() {
        // Sounds are registered before the entity types that may use them.
        CreatureSounds.entries().forEach((path, sound) -> Registry.register(
            BuiltInRegistries.SOUND_EVENT, CreatureTypes.id(path), sound));
        for (CreatureKind kind : CreatureKind.values()) {
            EntityType<ForestCreature> type = Registry.register(BuiltInRegistries.ENTITY_TYPE,
                CreatureTypes.key(kind.id), CreatureTypes.build(kind));
            // Each type gets its default attributes right after registration; without them the mob
            // could not be created.
            FabricDefaultAttributeRegistry.register(type, CreatureTypes.attributes(kind));
        }
        Identifier clawId = CreatureTypes.id("crab_claw");
        // The claw stacks only to 1.
        Registry.register(BuiltInRegistries.ITEM, clawId, new Item(new Item.Properties()
            .setId(ResourceKey.create(Registries.ITEM, clawId)).stacksTo(1)));
        Identifier statueId = CreatureTypes.id("troll_statue");
        // Copies stone's properties but with strength 2 and no occlusion, so neighbouring faces
        // still render.
        Block statue = Registry.register(BuiltInRegistries.BLOCK, statueId, new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
            .setId(ResourceKey.create(Registries.BLOCK, statueId)).strength(2.0F).noOcclusion()));
        Registry.register(BuiltInRegistries.ITEM, statueId, new BlockItem(statue,
            new Item.Properties().setId(ResourceKey.create(Registries.ITEM, statueId)).useBlockDescriptionPrefix()));
        // Bestiary entity types, with an effigy item for each construct kind.
        for (BestiaryKind k : BestiaryKind.values()) {
            EntityType<? extends PathfinderMob> type =
                (EntityType<? extends PathfinderMob>) Registry.register(BuiltInRegistries.ENTITY_TYPE,
                    ResourceKey.create(Registries.ENTITY_TYPE, BestiaryTypes.id(k.id)),
                    BestiaryTypes.build(k));
            // Each bestiary type also gets its attributes right after being registered.
            FabricDefaultAttributeRegistry.register(type, BestiaryTypes.attributes(k));
            // Only construct kinds get an effigy item, whose id is the kind id plus "_effigy".
            if (k.role == BestiaryKind.Role.CONSTRUCT) {
                Identifier id = BestiaryTypes.id(k.id + "_effigy");
                Registry.register(BuiltInRegistries.ITEM, id, new BestiaryEffigyItem(
                    k, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id))));
            }
        }
        Identifier pillarId = BestiaryTypes.id("conjured_pillar");
        // The conjured pillar has strength 1 and no loot table, and no item is registered for it.
        Registry.register(BuiltInRegistries.BLOCK, pillarId, new BestiarySpellBlock(
            BlockBehaviour.Properties.ofFullCopy(Blocks.STONE)
                .setId(ResourceKey.create(Registries.BLOCK, pillarId)).strength(1.0F).noLootTable()));
        // Placement rules are registered only after every entity type exists, since both classes
        // resolve their types from the registry.
        BestiarySpawns.registerPlacements();
        CreatureSpawns.registerPlacements();
        // When the discovery hook fires for a player, the encounters help topic is unlocked for
        // them.
        CreatureDiscovery.install(player -> ProgressiveHelpService.discover(player, HelpTopic.ENCOUNTERS));
        CreatureAccess.install((level, pos, actor) ->
            {
                // Looks up the active beacon claim that covers pos.
                BeaconClaim claim = BeaconClaimService.activeClaim(level, pos);
                // Allowed when no claim covers pos or the actor is authorized on it; a claimed
                // position with a null actor is always refused. Territory compatibility must also
                // permit automation there.
                return (claim == null || actor != null && claim.isAuthorized(actor))
                    && TerritoryCompatibility.allows(level, pos, actor, TerritoryCompatibility.Action.AUTOMATION);
            });
        // Adds the claw, the statue and the effigies to the vanilla tools and utilities tab.
        CreativeModeTabEvents.modifyOutputEvent(ResourceKey.create(Registries.CREATIVE_MODE_TAB,
                Identifier.withDefaultNamespace("tools_and_utilities")))
            .register((CreativeModeTabEvents.ModifyOutput) entries -> {
                entries.accept(CreatureTypes.claw());
                entries.accept(CreatureTypes.statue());
                // Effigies of the visible construct kinds.
                for (BestiaryKind kind : BestiaryKind.visibleKinds()) {
                    // Effigies of construct kinds that are not visible are still registered but
                    // never listed in the tab.
                    if (kind.role == BestiaryKind.Role.CONSTRUCT) {
                        entries.accept(BuiltInRegistries.ITEM.getValue(BestiaryTypes.id(kind.id + "_effigy")));
                    }
                }
            });
    }
}
