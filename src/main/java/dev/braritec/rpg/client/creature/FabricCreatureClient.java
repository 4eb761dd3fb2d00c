/*
 * Wires every custom entity type to its client renderer and hooks up troop key bindings and item
 * tooltips, all in one pass of initialize. Catalog-driven types are registered in loops. Each
 * factory lambda captures the id, kind or spec of its own iteration, so each renderer is built for
 * the right entry.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.client.ui.TroopKeyBindings;
import dev.braritec.rpg.creature.CreatureKind;
import dev.braritec.rpg.creature.CreatureTypes;
import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.BestiaryTypes;
import dev.braritec.rpg.endgame.ecos.EcosCatalog;
import dev.braritec.rpg.endgame.ecos.EcosContent;
import dev.braritec.rpg.industry.BenchRules;
import dev.braritec.rpg.industry.VoidArtisans;
import dev.braritec.rpg.industry.artifact.ArtifactTypes;
import dev.braritec.rpg.industry.city.GolemCatalog;
import dev.braritec.rpg.industry.drake.DrakeTypes;
import dev.braritec.rpg.industry.linked.LinkedCatalog;
import dev.braritec.rpg.industry.linked.LinkedEntities;
import dev.braritec.rpg.industry.rope.FenceRopes;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.EntityRenderers;

public final class FabricCreatureClient {
    private FabricCreatureClient() {
    }

    public static void initialize() {
        EntityRenderers.register(DrakeTypes.type(), DrakeRenderer::new);
        EntityRenderers.register(FenceRopes.type(), FenceRopeRenderer::new);

        // Linked enemies and fish share one renderer class, chosen per entry by its id.
        for (String id : LinkedCatalog.ENEMIES) {
            EntityRenderers.register(LinkedEntities.enemy(id), context -> new LinkedCreatureRenderer<>(context, id));
        }
        for (String id : LinkedCatalog.FISH) {
            EntityRenderers.register(LinkedEntities.fish(id), context -> new LinkedCreatureRenderer<>(context, id));
        }
        // Registers four boat types: chorus_boat, chorus_chest_boat, ash_boat and ash_chest_boat.
        // All are drawn by LinkedBoatRenderer, with the id naming both texture and mesh.
        for (String w : List.of("chorus", "ash")) {
            for (String suffix : List.of("boat", "chest_boat")) {
                String id = w + "_" + suffix;
                EntityRenderers.register(LinkedEntities.boat(id), context -> new LinkedBoatRenderer(context, id));
            }
        }
        EntityRenderers.register(ArtifactTypes.type(), ArtifactFieldRenderer::new);

        for (BestiaryKind kind : BestiaryKind.values()) {
            EntityRenderers.register(BestiaryTypes.type(kind), context -> new BestiaryRenderer(context, kind));
        }

        // One Ecos renderer per species; each loads its mesh from that species' JSON file when the
        // factory runs.
        for (EcosCatalog.Species species : EcosCatalog.Species.values()) {
            EntityRenderers.register(EcosContent.type(species), context -> new EcosCreatureRenderer(context, species));
        }
        for (GolemCatalog.Spec spec : GolemCatalog.custom()) {
            EntityRenderers.register(GolemCatalog.type(spec), context -> new MaterialGolemRenderer(context, spec));
        }

        // Every troop key mapping is registered, and TroopKeyBindings.tick runs at the end of each
        // client tick.
        TroopKeyBindings.KEYS.values().forEach(KeyMappingHelper::registerKeyMapping);
        ClientTickEvents.END_CLIENT_TICK.register(mc -> TroopKeyBindings.tick());

        ItemTooltipCallback.EVENT.register((stack, context, flag, lines) -> BenchRules.tooltip(stack, lines));
        for (String id : VoidArtisans.IDS) {
            // Void artisans reuse the vanilla Enderman renderer.
            EntityRenderers.register(VoidArtisans.type(id), EndermanRenderer::new);
        }
        for (CreatureKind kind : CreatureKind.values()) {
            EntityRenderers.register(CreatureTypes.type(kind), context -> new ForestCreatureRenderer(context, kind));
        }
    }
}
