/*
 * Forwards mesh building to MateriaForestMeshes and poses a few named parts for each kind from the
 * render state's phase. Every angle is assigned outright on each call, so a part goes back to its
 * other value as soon as the phase stops matching.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;

public final class LivingEnemyMeshes {
    public static LayerDefinition mesh(BestiaryKind kind) {
        return MateriaForestMeshes.mesh(kind);
    }

    public static void animate(ModelPart root, BestiaryKind kind,
                               BestiaryRenderer.State s) {
        // Parts may sit under an identity node, so stepping into it first lets the getChild calls
        // below find shield, brazier and anchor_frame, and lets the wake tracker tilt that node
        // instead of the outer root.
        if (root.hasChild("identity")) root = root.getChild("identity");
        if (kind == BestiaryKind.FOREST_SHOAL_CUIRASSIER) {
            ModelPart shield = root.getChild("shield");
            shield.yRot = s.phase == 1 ? -.15F : .65F;
            shield.xRot = s.phase == 2 ? .35F : 0F;
        }
        if (kind == BestiaryKind.FOREST_EMBER_BEARER)
            root.getChild("brazier").xRot = s.phase == 3 ? .18F : 0F;
        if (kind == BestiaryKind.FOREST_VAULT_ANCHORER)
            root.getChild("anchor_frame").xRot = s.phase == 1 ? -.3F
                    : s.phase == 2 ? .2F : 0F;
        if (kind == BestiaryKind.FOREST_WAKE_TRACKER)
            root.xRot = s.phase == 1 ? -.2F : s.phase == 3 ? .28F
                    : s.phase == 2 ? .12F : 0F;
    }

    private LivingEnemyMeshes() {}
}
