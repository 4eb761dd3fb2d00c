/*
 * Renders any Mob with the shared EcosCreatureRenderer model and state, using a model built from
 * "linked_" plus the id and one fixed texture under textures/entity/linked/ derived from the same
 * id. On each frame, extractRenderState copies the action, progress and a segmented flag from a
 * LinkedEnemy into the state. Any other mob gets zero action, zero progress and false.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.industry.linked.LinkedEnemy;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Mob;

public final class LinkedCreatureRenderer<T extends Mob>
        extends MobRenderer<T, EcosCreatureRenderer.State, EcosCreatureRenderer.Model> {
    private final Identifier texture;

    public LinkedCreatureRenderer(EntityRendererProvider.Context c, String id) {
        // The shadow radius is 0.5 only for the id "sulfur_centipede" and 0.3 for every other id.
        super(c, new EcosCreatureRenderer.Model("linked_" + id),
                id.equals("sulfur_centipede") ? 0.5F : 0.3F);
        this.texture = Identifier.fromNamespaceAndPath(
                "braritec_rpg", "textures/entity/linked/" + id + ".png");
    }

    @Override
    public EcosCreatureRenderer.State createRenderState() {
        return new EcosCreatureRenderer.State();
    }

    @Override
    public void extractRenderState(T e, EcosCreatureRenderer.State s, float partial) {
        super.extractRenderState(e, s, partial);
        s.action = e instanceof LinkedEnemy enemy ? enemy.action() : 0;
        s.preparationProgress = e instanceof LinkedEnemy enemy ? enemy.progress() : 0;
        // The segmented flag follows the entity's own kind field, not the id this renderer was
        // built with.
        s.segmented = e instanceof LinkedEnemy enemy
                && enemy.kind.equals("sulfur_centipede");
    }

    @Override
    public Identifier getTextureLocation(EcosCreatureRenderer.State s) {
        return texture;
    }
}
