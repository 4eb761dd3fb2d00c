/*
 * Builds the model meshes for six Forest bestiary kinds out of one primitive. The part helper
 * turns a name, a texture tile, an offset and a size into a pivot joint that carries a single
 * scaled box. Each species method hangs its body parts from the root and hangs details from the
 * joints that part returns. Names such as shield, brazier and anchor_frame mark subtrees that
 * LivingEnemyMeshes.animate later finds by name and rotates as a whole.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

public final class MateriaForestMeshes {
    /**
     * Builds two nodes: an unscaled joint at (x, y, z), which is returned so children can be
     * attached, and a child named name + "_surface" that holds the only visible box. Children hang
     * from the joint rather than from the scaled surface, so their offsets stay in plain model
     * units whatever size the parent has. Reusing a name under the same parent replaces the
     * earlier node.
     */
    private static PartDefinition part(PartDefinition parent, String name,
                                       int tile, float x, float y, float z,
                                       float w, float h, float d) {
        PartDefinition joint = parent.addOrReplaceChild(name,
                CubeListBuilder.create(), PartPose.offset(x, y, z));
        joint.addOrReplaceChild(name + "_surface",
                CubeListBuilder.create()
                        .texOffs((tile % 4) * 16 + 2, (tile / 4) * 16 + 2)
                        .addBox(-1.5F, 0, -1.5F, 3, 3, 3),
                new PartPose(0, 0, 0, 0, 0, 0, w / 3F, h / 3F, d / 3F));
        return joint;
    }

    /** Places a pair of eyes, each in front of a darker socket. */
    private static void eyes(PartDefinition head, float halfWidth, float depth,
                             int pale, int dark) {
        // The two eyes mirror across x = 0 by sign. Each socket starts at y 2.5 and is 1.25 tall.
        // The pale eye starts 0.25 further along y, inside that span, and sits 0.22 further toward
        // -z, so it shows in front of the socket.
        for (int sign : new int[]{-1, 1}) {
            part(head, "eye_socket_" + sign, dark, sign * halfWidth, 2.5F, -depth,
                    1.6F, 1.25F, .35F);
            // Only the pale pieces are named eye_l and eye_r. The sockets take the sign value in
            // their names, so they become eye_socket_-1 and eye_socket_1.
            part(head, sign < 0 ? "eye_l" : "eye_r", pale, sign * halfWidth, 2.75F,
                    -depth - .22F, .7F, .65F, .12F);
        }
    }

    public static LayerDefinition mesh(BestiaryKind kind) {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition r = mesh.getRoot();
        // Each kind adds its parts straight to the root. Any kind outside these six throws
        // IllegalArgumentException instead of producing an empty mesh.
        switch (kind) {
            case FOREST_EMBER_BEARER -> ember(r);
            case FOREST_STEAM_SIPHONER -> steam(r);
            case FOREST_SHOAL_CUIRASSIER -> shoal(r);
            case FOREST_VAULT_ANCHORER -> anchor(r);
            case FOREST_WAKE_TRACKER -> tracker(r);
            case FOREST_HORIZON_WATCHER -> watcher(r);
            default -> throw new IllegalArgumentException("Not a selected Forest species: " + kind);
        }
        // The texture size must stay 64 by 64 to match the tile arithmetic in part.
        return LayerDefinition.create(mesh, 64, 64);
    }

    private static void ember(PartDefinition r) {
        part(r, "body", 0, 0, 6, 0, 7.5F, 11, 5.2F);
        part(r, "coat_left", 0, -2.1F, 14, -1, 3.5F, 6, 5.8F);
        part(r, "coat_right", 0, 2.1F, 14, -1, 3.5F, 6, 5.8F);
        part(r, "mantle", 0, 0, 5, 1, 9.2F, 3, 6.5F);
        PartDefinition head = part(r, "head", 2, 0, -2, -.4F, 6.2F, 7, 5.6F);
        part(head, "hood_back", 0, 0, -.7F, 1.4F, 7.6F, 8, 4);
        part(head, "hood_top", 0, 0, -1.2F, -.3F, 8, 1.4F, 7);
        part(head, "hood_left", 0, -3.3F, .2F, -1, 1, 6, 4);
        part(head, "hood_right", 0, 3.3F, .2F, -1, 1, 6, 4);
        part(head, "mask_bridge", 2, 0, 2.5F, -3.35F, 1, 2.5F, .9F);
        eyes(head, 1.35F, 2.95F, 2, 1);
        // When i = 0, the arm, leg and harness strap go at negative x, and when i = 1 they go at
        // positive x. The index only names the pair.
        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? -1 : 1;
            PartDefinition arm = part(r, "arm_" + i, 0, sign * 5.3F, 6, .2F, 2.7F, 9.5F, 3.2F);
            part(arm, "cuff_" + i, 3, 0, 7.5F, 0, 3.2F, 1.6F, 3.6F);
            part(arm, "glove_" + i, 3, 0, 9, 0, 2.8F, 2.6F, 3.3F);
            PartDefinition leg = part(r, "leg_" + i, 0, sign * 2.1F, 18, .6F, 2.7F, 5, 3);
            part(leg, "boot_" + i, 14, 0, 3, -.6F, 3.2F, 3, 4);
            part(r, "harness_" + i, 3, sign * 2.25F, 6, -2.8F, .8F, 11, .4F);
        }
        part(r, "belt", 3, 0, 14, -.2F, 8, 1.2F, 5.8F);
        part(r, "buckle", 13, 0, 14.1F, -3.25F, 1.6F, 1, .25F);
        // The name brazier must stay as it is because animate looks it up to tilt it in phase 3.
        // The coal, embers, rim, posts and lugs are its children, so they tilt along with it.
        PartDefinition load = part(r, "brazier", 1, 0, 9, 5.2F, 8.4F, 1.1F, 5.2F);
        part(load, "coal_bed", 12, 0, 1, -.1F, 6.8F, 2.2F, 3.8F);
        part(load, "recessed_embers", 5, 0, 1.35F, -.1F, 5.8F, 1, 2.8F);
        part(load, "basket_rim", 1, 0, 5, 0, 8.8F, 1.1F, 5.6F);
        // The nested loops place one post at each of the basket's four corners, at x = ±3.8 and z
        // = ±2.1.
        for (int x : new int[]{-1, 1}) for (int z : new int[]{-1, 1})
            part(load, "basket_post_" + x + "_" + z, 1, x * 3.8F, .8F, z * 2.1F, .7F, 4.4F, .7F);
        for (int sign : new int[]{-1, 1})
            part(load, "carrying_lug_" + sign, 13, sign * 4.3F, 2, 0, .7F, 2.2F, 2);
    }

    private static void steam(PartDefinition r) {
        part(r, "body", 0, 0, 5, 0, 6.5F, 11.8F, 4.6F);
        part(r, "coat_skirt", 0, 0, 14, 0, 7, 4.2F, 5.2F);
        PartDefinition head = part(r, "head", 2, 0, -4, -1, 6.1F, 7.8F, 5.4F);
        part(r, "neck_seal", 3, 0, 3.5F, 0, 3.1F, 1.8F, 3.1F);
        part(head, "visor_frame", 5, 0, 2.25F, -2.9F, 5.2F, 1.8F, .45F);
        // This head uses bare eye_l and eye_r plates with no sockets, unlike the eyes helper.
        for (int sign : new int[]{-1, 1})
            part(head, sign < 0 ? "eye_l" : "eye_r", 1, sign * 1.25F, 2.7F, -3.2F, 1.1F, .7F, .18F);
        part(head, "breather", 5, 0, 4.8F, -3.25F, 2.8F, 1.6F, 1.2F);
        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? -1 : 1;
            PartDefinition arm = part(r, "arm_" + i, 0, sign * 4.8F, 5, .2F, 2.5F, 10.2F, 2.8F);
            part(arm, "work_glove_" + i, 3, 0, 10, 0, 2.8F, 2.7F, 3.2F);
            PartDefinition leg = part(r, "leg_" + i, 3, sign * 1.9F, 17, .4F, 2.5F, 6, 3);
            part(leg, "boot_" + i, 5, 0, 4.3F, -.4F, 3, 2.7F, 3.8F);
            part(r, "tank_strap_" + i, 3, sign * 2.3F, 6, -2.45F, .8F, 10, .4F);
        }
        PartDefinition tank = part(r, "reservoir", 4, 0, 4.7F, 4.5F, 7.4F, 10.8F, 4.8F);
        part(tank, "tank_top", 4, 0, -1.1F, 0, 6.2F, 1.3F, 4.2F);
        part(tank, "tank_bottom", 5, 0, 10.2F, 0, 6.4F, 1.3F, 4.4F);
        // The two bands sit at y = 2 and y = 7.5 within the reservoir, each a little wider and
        // deeper than the tank.
        for (int i = 0; i < 2; i++) part(tank, "tank_band_" + i, 5, 0, 2 + i * 5.5F, 0, 7.65F, .7F, 5);
        for (int sign : new int[]{-1, 1}) {
            part(r, "pipe_" + sign, 5, sign * 3.7F, -3.8F, 5, 1.2F, 14.7F, 1.2F);
            part(r, "pipe_elbow_" + sign, 4, sign * 3.3F, -4.2F, 5, 2, 1.1F, 1.7F);
            PartDefinition vent = part(r, "vent_" + sign, 5, sign * 3.7F, -4.8F, 5, 1.8F, 1.2F, 1.8F);
            part(vent, "vent_mouth_" + sign, 1, 0, -.08F, 0, 1.25F, .12F, 1.25F);
        }
    }

    private static void shoal(PartDefinition r) {
        part(r, "body", 3, 0, 7, 0, 8.3F, 10.5F, 5.8F);
        part(r, "breastplate", 0, 0, 7, -2.8F, 8.5F, 8.1F, 2);
        part(r, "lower_plate", 0, 0, 14.8F, -2.4F, 8, 2, 2.4F);
        part(r, "shell_back", 0, 0, 7, 3.4F, 10.8F, 9.6F, 3.2F);
        part(r, "back_keel", 4, 0, 7.5F, 5.1F, 1.1F, 8.4F, .65F);
        PartDefinition head = part(r, "head", 2, 0, .2F, -.6F, 6.4F, 6.8F, 5.8F);
        part(head, "helmet", 0, 0, -.7F, .1F, 7.6F, 2.7F, 7);
        part(head, "brow", 4, 0, 1.4F, -3.2F, 7.2F, .9F, .65F);
        eyes(head, 1.45F, 3.1F, 8, 1);
        part(head, "crest", 0, 0, -2, .2F, 1.25F, 2.6F, 5.4F);
        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? -1 : 1;
            PartDefinition arm = part(r, "arm_" + i, 3, sign * 6.1F, 7, 0, 3.1F, 10.3F, 3.7F);
            part(arm, "pauldron_" + i, 0, sign * .3F, -.5F, 0, 4.3F, 3.2F, 4.8F);
            part(arm, "gauntlet_" + i, 4, 0, 8.6F, -.1F, 3.4F, 3.3F, 4.1F);
            PartDefinition leg = part(r, "leg_" + i, 3, sign * 2.7F, 17.6F, .3F, 3.4F, 5.4F, 3.9F);
            part(leg, "greave_" + i, 0, 0, .6F, -1.1F, 3.6F, 3.6F, 2);
            part(leg, "boot_" + i, 5, 0, 4.4F, -.8F, 3.8F, 2, 4.8F);
        }
        // The shield node is held at -x in front of the body, and animate finds it by the name
        // shield and turns it. The centre, foot, top, ridge and side frames are its children, so
        // they move with it.
        PartDefinition shield = part(r, "shield", 4, -5, 7, -4.6F, 7.8F, 1, 1.5F);
        part(shield, "shield_center", 0, 0, 1, -.1F, 7.8F, 9.6F, 1.8F);
        part(shield, "shield_foot", 0, 0, 10.6F, 0, 5.8F, 2.3F, 1.6F);
        part(shield, "shield_top", 0, 0, -.5F, 0, 5.8F, 1.6F, 1.6F);
        part(shield, "shell_ridge", 4, 0, 1, -1.15F, .85F, 10.1F, .4F);
        for (int sign : new int[]{-1, 1})
            part(shield, "shell_frame_" + sign, 4, sign * 3.65F, 1, 0, .55F, 9.8F, 2);
    }

    private static void anchor(PartDefinition r) {
        part(r, "body", 0, 0, 11, 0, 11.7F, 7.2F, 9.3F);
        part(r, "carapace", 0, 0, 8.8F, 1, 12.6F, 3.2F, 9.7F);
        PartDefinition head = part(r, "head", 2, 0, 5.7F, -5, 6.8F, 6.9F, 5.4F);
        part(head, "brow", 4, 0, 1.6F, -2.9F, 7.4F, .8F, .7F);
        eyes(head, 1.5F, 2.9F, 2, 1);
        part(head, "jaw", 3, 0, 5.2F, -2.1F, 5.8F, 1.5F, 2.1F);
        // Even indices go to -x and odd indices to +x. Indices 0 and 1 sit at z = -3.2 and indices
        // 2 and 3 at z = 4, which gives one pair at each end.
        for (int i = 0; i < 4; i++) {
            float sign = i % 2 == 0 ? -1 : 1;
            PartDefinition leg = part(r, "leg_" + i, 3, sign * 6.1F, 17,
                    i < 2 ? -3.2F : 4, 3, 5.2F, 3.2F);
            part(leg, "joint_" + i, 4, 0, -.4F, 0, 3.8F, 1.6F, 3.8F);
            part(leg, "splayed_foot_" + i, 5, sign * .6F, 4.6F, -.8F, 4.3F, 2.1F, 4.5F);
        }
        for (int i = 0; i < 2; i++) {
            PartDefinition arm = part(r, "arm_" + i, 4, i == 0 ? -6.6F : 6.6F, 9, -3.4F, 2.9F, 8.5F, 3.3F);
            part(arm, "hook_base_" + i, 5, 0, 7.3F, -1, 3.6F, 1.4F, 4.8F);
            part(arm, "hook_tooth_" + i, 5, 0, 5.6F, -3, 1.4F, 2.3F, 1.2F);
        }
        // This is an empty pivot with no surface box, so rotating anchor_frame in animate swings
        // the crossbar, shaft, arms, flukes and core together about (0, 1, 3).
        PartDefinition frame = r.addOrReplaceChild("anchor_frame", CubeListBuilder.create(),
                PartPose.offset(0, 1, 3));
        part(frame, "crossbar", 4, 0, 1, 0, 10.6F, 1.6F, 2.4F);
        part(frame, "shaft", 4, 0, 2.3F, 0, 2.2F, 9.2F, 2.2F);
        for (int sign : new int[]{-1, 1}) {
            part(frame, "anchor_arm_" + sign, 4, sign * 3.4F, 9.2F, 0, 4.8F, 1.7F, 2.8F);
            part(frame, "anchor_fluke_" + sign, 5, sign * 5.2F, 6.4F, 0, 1.8F, 4, 3.4F);
        }
        part(frame, "recessed_core", 5, 0, 3, -1.3F, 1.1F, 3.3F, .4F);
    }

    private static void tracker(PartDefinition r) {
        part(r, "body", 0, 0, 5, 0, 6.7F, 9.8F, 5.5F);
        part(r, "shoulder_yoke", 4, 0, 5, 1, 8.7F, 2.1F, 6.3F);
        PartDefinition head = part(r, "head", 2, 0, -4.7F, -1.4F, 6.5F, 8, 6.8F);
        part(r, "neck_joint", 3, 0, 3.1F, -.3F, 3.4F, 2.1F, 3.4F);
        part(head, "brow", 4, 0, 1.2F, -3.7F, 6.8F, .8F, .7F);
        eyes(head, 1.35F, 3.55F, 2, 1);
        part(head, "muzzle", 3, 0, 5, -3.5F, 4.4F, 1.7F, 1.5F);
        for (int sign : new int[]{-1, 1}) {
            part(head, "antenna_" + sign, 4, sign * 2.1F, -2.1F, 1, .8F, 2.8F, .9F);
            part(head, "antenna_tip_" + sign, 5, sign * 2.1F, -2.3F, 1, 1.4F, .8F, 1.3F);
            // Each sail is a bare pivot at x = ±2.8 that carries a spar and a membrane, so the two
            // pieces turn as one unit. The tracker as a whole is tilted through its root in
            // animate, not through a named part.
            PartDefinition fin = r.addOrReplaceChild("sail_" + sign, CubeListBuilder.create(),
                    PartPose.offset(sign * 2.8F, 7, 3.2F));
            part(fin, "fin_spar_" + sign, 4, 0, 0, 0, .7F, 9.8F, .9F);
            part(fin, "folded_membrane_" + sign, 5, sign * .75F, 1, 1.1F, 1.4F, 7.5F, 2.8F);
        }
        for (int i = 0; i < 2; i++) {
            float sign = i == 0 ? -1 : 1;
            PartDefinition leg = part(r, "leg_" + i, 3, sign * 2.7F, 15.2F, 1.1F, 2.8F, 7.4F, 3.7F);
            part(leg, "ankle_" + i, 4, 0, 5.9F, 0, 3.2F, 1.2F, 3.9F);
            part(leg, "toe_" + i, 3, 0, 7.1F, -1.5F, 3.3F, 1.7F, 5.4F);
            PartDefinition arm = part(r, "arm_" + i, 0, sign * 4.8F, 5.6F, 0, 2.3F, 11.6F, 2.7F);
            part(arm, "hand_" + i, 4, 0, 11, -.6F, 2.5F, 2.4F, 3.4F);
        }
    }

    /**
     * animate has no branch for this kind, so every part stays in the pose built here.
     */
    private static void watcher(PartDefinition r) {
        part(r, "body", 0, 0, 4, 0, 7.9F, 10.3F, 5.4F);
        part(r, "chest_plate", 4, 0, 4.6F, -2.8F, 6.4F, 5.5F, .8F);
        PartDefinition head = part(r, "head", 2, 0, -7.1F, -.2F, 7.7F, 9.4F, 6.6F);
        part(r, "neck_joint", 3, 0, 2.1F, .2F, 3.7F, 2.1F, 3.5F);
        part(head, "brow", 4, 0, .2F, -3.6F, 8.3F, 1.2F, 1.1F);
        part(head, "visor_recess", 1, 0, 2.5F, -3.55F, 6.2F, 1.5F, .4F);
        part(head, "sight", 5, 0, 2.9F, -3.9F, 1.2F, .7F, .14F);
        part(head, "helmet_back", 4, 0, -.4F, 2.1F, 8, 7.5F, 2.7F);
        for (int i = 0; i < 3; i++) {
            // The legs form a tripod: i = 0 at x = -3.8, i = 1 at x = 3.8, and i = 2 centred at x
            // = 0 but set back to z = 3.8.
            float x = i == 0 ? -3.8F : i == 1 ? 3.8F : 0;
            float z = i == 2 ? 3.8F : 0;
            PartDefinition leg = part(r, "leg_" + i, 3, x, 15, z, 2.7F, 7.3F, 3.1F);
            part(leg, "ankle_band_" + i, 4, 0, 5.8F, 0, 3.1F, 1.2F, 3.5F);
            part(leg, "tripod_foot_" + i, 3, 0, 7, -.7F, 3.5F, 2, 4.4F);
        }
        for (int i = 0; i < 2; i++) {
            PartDefinition arm = part(r, "arm_" + i, 0, i == 0 ? -5.4F : 5.4F, 4.8F, 0, 2.7F, 9.4F, 3.1F);
            part(arm, "bracer_" + i, 4, 0, 6.3F, -.1F, 3.2F, 3.3F, 3.7F);
            part(arm, "hand_" + i, 3, 0, 9.1F, -.4F, 2.7F, 2.7F, 3.5F);
        }
        part(r, "back_yoke", 4, 0, 4, 3.2F, 8.6F, 2.3F, 2.6F);
    }

    private MateriaForestMeshes() {}
}
