/*
 * Builds client-side model layers for a fixed set of eighteen bestiary creature ids, assembling
 * each body from many small named boxes instead of one model per creature. mesh checks the id,
 * creates a scaled root group, passes it to one per-creature builder, then adds shared armour and
 * sword parts and wraps the result as a layer with a 64x64 texture. Every box goes through p,
 * which first asks holder whether the name marks a held prop and, if so, moves it under the arm's
 * gear part. Builders rely on name replacement: a later part with an existing name takes its
 * place, and tilt only works on a name that has already been added.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Composite geometry that preserves bespoke creature identity without one mesh/model per type. */
public final class IdentityCreatureMeshes {
    /**
     * These ids also appear as cases in mesh's switch. An id added here without a matching case
     * would pass supports, and mesh would then throw from its default branch.
     */
    private static final Set<String> IDS = Set.of(
            "dungeons_blastling", "dungeons_endersent", "dungeons_giant_royal_guard", "dungeons_grand_illusioner", "dungeons_mage",
            "dungeons_prime_enchanter", "dungeons_watchling", "legends_blaze_runt", "legends_brute", "legends_mace_runt",
            "legends_piglin_builder", "legends_portal_guard", "forest_ember_bearer", "forest_horizon_watcher",
            "forest_shoal_cuirassier", "forest_steam_siphoner", "forest_vault_anchorer", "forest_wake_tracker");

    /**
     * Only kind.id is read, so kind must be non-null with its id set. The lookup is an exact,
     * case-sensitive string match.
     */
    public static boolean supports(BestiaryKind kind) { return IDS.contains(kind.id); }

    /** Held props are attached under the parent's "default_gear" part when it has one. */
    private static PartDefinition holder(PartDefinition parent, String name) {
        // Props are recognised by exact names or by prefixes. So "page_-1", "mace_head" and
        // "cleaver_blade" count as props, while "tusk_1" and "royal_shield" do not.
        boolean prop = Set.of("volley_brace", "focus_bridge", "mirror_plate", "closed_book", "paper_edge", "codex_spine",
                "nozzle", "nozzle_mouth").contains(name)
                || name.startsWith("focus_fork_") || name.startsWith("focus_prong_") || name.startsWith("illusion_focus_")
                || name.startsWith("mage_staff_") || name.startsWith("enchanting_staff_")
                || name.equals("focus_prism") || name.startsWith("page_") || name.startsWith("cleaver_")
                || name.startsWith("mace_") || name.startsWith("hammer_") || name.startsWith("guard_blade_")
                || name.equals("blade_edge");
        // Scans for a child named exactly "default_gear". Only arm 1 creates that name; arm 0 gets
        // "default_gear_0". Props added to arm_0, such as the mage's closed_book or the
        // enchanter's pages, therefore stay on the arm itself. If the parent has no such child, or
        // it has not been added yet, the prop goes on the parent.
        if (prop) for (Map.Entry<String, PartDefinition> child : parent.getChildren()) if (child.getKey().equals("default_gear")) return child.getValue();
        return parent;
    }

    /** Adds a joint with a unit cube scaled to w x h x d, textured from one 16px tile of a 4x4 atlas. */
    private static PartDefinition p(PartDefinition parent, String name, int tile, float x, float y, float z, float w, float h, float d) {
        // When the name is a prop, the joint's offset becomes relative to the gear part. The gear
        // sits at the arm's origin with a zero pose, so the numbers callers pass still read as
        // arm-relative.
        parent = holder(parent, name);
        // The joint has no cubes and only holds a position. This lets tilt rotate it later, and
        // lets child parts attach at this point without inheriting the surface's scale.
        PartDefinition joint = parent.addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(x, y, z));
        // The surface box is always 3 units on each side, so dividing by 3 gives the per-axis
        // scale that stretches it to w x h x d. For example, w = 6.2 gives an x scale of about
        // 2.07.
        float scaleX = w / 3f;
        float scaleY = h / 3f;
        float scaleZ = d / 3f;
        // The box spans -1.5..1.5 on x and z and 0..3 on y, so after scaling it is centred on the
        // joint horizontally and hangs downward from it. The texture offset picks column tile % 4
        // and row tile / 4, with a 2-pixel inset: tile 13 gives u = 18 and v = 50. A 3x3x3 box
        // unwraps to 12 by 6 texels, which fits inside its tile. Tile must stay within 0..15 to
        // land on the 64x64 atlas.
        joint.addOrReplaceChild(name + "_surface", CubeListBuilder.create()
                .texOffs(tile % 4 * 16 + 2, tile / 4 * 16 + 2)
                .addBox(-1.5f, 0f, -1.5f, 3f, 3f, 3f),
                new PartPose(0f, 0f, 0f, 0f, 0f, 0f, scaleX, scaleY, scaleZ));
        // Returning the joint rather than the surface lets callers hang further parts on the same
        // unscaled pivot.
        return joint;
    }
    /**
     * Replaces the named part with a copy that keeps its offset and scale but sets all three
     * rotation angles outright, in radians, discarding any earlier rotation. The name must already
     * have been added under the parent that holder resolves to, so every tilt call comes after the
     * p call that created that part.
     */
    private static void tilt(PartDefinition parent, String name, float x, float y, float z) {
        // holder is applied again so a prop name is looked up under the gear part, exactly where p
        // placed it.
        parent = holder(parent, name);
        parent.addOrReplaceChild(name, parent.getChild(name).transformed(p -> new PartPose(p.x(), p.y(), p.z(), x, y, z, p.xScale(), p.yScale(), p.zScale())));
    }
    /**
     * Adds the head joint and a symmetric face. For each side it places a socket, an eye and a
     * brow just in front of the face plane at -d/2, at 23% of head width from centre; for w = 6.9
     * that is x = ±1.59. Eyes are named eye_l (sign -1) and eye_r (sign 1), while sockets and
     * brows carry the sign, e.g. "socket_-1". A builder that calls p again with these names
     * replaces the default features.
     */
    private static PartDefinition head(PartDefinition r, int skin, float y, float z, float w, float h, float d) {
        PartDefinition head = p(r, "head", skin, 0f, y, z, w, h, d);
        for (int sign : new int[]{-1, 1}) {
            p(head, "socket_" + sign, 1, sign * w * .23f, h * .35f, -d / 2 - .12f, 1.7f, 1.45f, .35f);
            p(head, sign < 0 ? "eye_l" : "eye_r", 2, sign * w * .23f, h * .4f, -d / 2 - .34f, .8f, .6f, .16f);
            p(head, "brow_" + sign, skin, sign * w * .23f, h * .27f, -d / 2 - .15f, 2.05f, .65f, .65f);
        }
        return head;
    }
    /**
     * Builds arm number n with its box pointing downward from the shoulder. The palm joint sits at
     * length - 0.4, and three fingers sit at -0.3w, 0 and +0.3w. For w = 3.1 the fingers are at x
     * = -0.93, 0 and 0.93.
     */
    private static PartDefinition arm(PartDefinition r, int n, int cloth, int hand, float x, float y, float z, float w, float length) {
        PartDefinition a = p(r, "arm_" + n, cloth, x, y, z, w, length, 3.5f);
        // The palm name depends on n: arm 1 gets "default_hand" and every other index gets
        // "default_hand_0".
        PartDefinition palm = p(a, n == 1 ? "default_hand" : "default_hand_0", hand, 0f, length - .4f, -.4f, w + .3f, 2.5f, 3.9f);
        for (int finger = 0; finger < 3; finger++)
            p(palm, "finger_" + n + "_" + finger, hand, -w * .3f + finger * w * .3f, 2f, -1.55f, .65f, 1.25f, 1.25f);
        // The empty gear part is created after the palm and fingers, at the arm's origin. Only arm
        // 1's gear is named "default_gear", which is the only name holder looks for. Props placed
        // on arm 1 after this call are therefore moved into it.
        a.addOrReplaceChild(n == 1 ? "default_gear" : "default_gear_0", CubeListBuilder.create(), PartPose.ZERO);
        return a;
    }
    /**
     * The leg box height is 30 - top, so every leg ends at design height 30 whatever its top; with
     * top = 21 the leg is 9 tall. The foot joint sits at 28 - top inside the leg, i.e. at design y
     * 28, and its 2.1-tall box reaches just past 30. Leg names use n directly, so a third leg such
     * as the watcher's leg_2 follows the same pattern.
     */
    private static void leg(PartDefinition r, int n, int cloth, int boot, float x, float top, float z, float w) {
        PartDefinition leg = p(r, "leg_" + n, cloth, x, top, z, w, 30f - top, 3.8f);
        p(leg, "foot_" + n, boot, 0f, 28f - top, -.9f, w + .5f, 2.1f, 5.3f);
    }
    /**
     * Adds a snout at depth z, an ear on each side at 54% of width, and tusks 1.2 in front of the
     * snout. Callers pass the head's own width so the ears land at its sides; width 8.4 puts them
     * at x = ±4.54.
     */
    private static void tusks(PartDefinition h, float width, float z) {
        p(h, "snout", 14, 0f, 3.8f, z, 4.9f, 2.7f, 2.2f);
        for (int sign : new int[]{-1, 1}) {
            p(h, "ear_" + sign, 14, sign * width * .54f, 1.4f, .2f, 2.1f, 3.3f, 1.1f);
            p(h, "tusk_" + sign, 2, sign * 2.1f, 4.3f, z - 1.2f, .8f, 2f, .8f);
        }
    }
    /**
     * Builds a held pole from three parts named from name: a shaft of the given length starting at
     * y, a grip 55% of the way down it, and a cap 0.8 above its top. All three sit at x 0.4 and z
     * -3; with y = 5 and length 12, the grip is at 11.6. Every caller's name starts with one of
     * holder's prop prefixes, so on arm 1 all three parts land under the gear.
     */
    private static void shaft(PartDefinition a, String name, int metal, float y, float length) {
        p(a, name + "_shaft", 6, .4f, y, -3f, 1.05f, length, 1.05f);
        p(a, name + "_grip", 0, .4f, y + length * .55f, -3f, 1.35f, 3f, 1.35f);
        p(a, name + "_cap", metal, .4f, y - .8f, -3f, 2.7f, 1.4f, 2.7f);
    }

    /**
     * Each call builds a fresh mesh, so no parts are shared between kinds.
     */
    public static LayerDefinition mesh(BestiaryKind kind) {
        if (!supports(kind)) throw new IllegalArgumentException("Not an identity target: " + kind.id);
        MeshDefinition mesh = new MeshDefinition(); PartDefinition root = mesh.getRoot();
        // Maps the builders' 30-unit design height onto kind.height blocks at 16 units per block.
        // A height of 1.875 gives scale 1.0; a height of 2.0 gives about 1.067.
        float scale = kind.height * 16f / 30f;
        // The root group is named "identity" for forest kinds and "canonical" otherwise. Its y
        // offset of 24 - 30 * scale puts design y 30, where every foot ends, at y 24, the ground
        // line of Minecraft entity model space; for scale 1.0 the offset is -6. Scaling this group
        // resizes every child's offset and box uniformly.
        PartDefinition r = root.addOrReplaceChild(kind.origin == BestiaryKind.Origin.FOREST ? "identity" : "canonical",
                CubeListBuilder.create(), new PartPose(0, 24f - 30f * scale, 0, 0, 0, 0, scale, scale, scale));
        // Every case creates "head", "arm_0" and "arm_1", which equipment looks up by name
        // afterwards. The default branch is reached only if this switch and IDS disagree.
        switch (kind.id) {
            case "dungeons_blastling" -> blastling(r);
            case "dungeons_endersent" -> endersent(r);
            case "dungeons_giant_royal_guard" -> royal(r);
            case "dungeons_grand_illusioner" -> illusioner(r);
            case "dungeons_mage" -> mage(r);
            case "dungeons_prime_enchanter" -> enchanter(r);
            case "dungeons_watchling" -> watchling(r);
            case "legends_blaze_runt" -> blaze(r);
            case "legends_brute" -> brute(r);
            case "legends_mace_runt" -> mace(r);
            case "legends_piglin_builder" -> builder(r);
            case "legends_portal_guard" -> portal(r);
            case "forest_ember_bearer" -> ember(r);
            case "forest_horizon_watcher" -> watcher(r);
            case "forest_shoal_cuirassier" -> shoal(r);
            case "forest_steam_siphoner" -> steam(r);
            case "forest_vault_anchorer" -> anchor(r);
            case "forest_wake_tracker" -> tracker(r);
            default -> throw new IllegalArgumentException(kind.id);
        }
        // Must run after the builder because it fetches head, arm_0 and arm_1 from r.
        equipment(r, kind.origin == BestiaryKind.Origin.FOREST);
        // The 64x64 size matches the 4x4 grid of 16-pixel tiles that p's texture offsets assume.
        return LayerDefinition.create(mesh, 64, 64);
    }
    /**
     * Adds two armour tiers to every creature. Tier 1 always uses tile 3; tier 2 and the sword use
     * tile 4 for forest kinds and 13 otherwise. Each tier has a chest plate with an edge, a helmet
     * and a shoulder piece on each arm, named with the tier number, e.g. "armor_shoulder_l_2". The
     * chest plate uses fixed design coordinates, not the body's own position.
     */
    private static void equipment(PartDefinition r, boolean forest) {
        int metal = forest ? 4 : 13;
        PartDefinition h = r.getChild("head");
        for (int tier = 1; tier <= 2; tier++) {
            int tile = tier == 1 ? 3 : metal;
            PartDefinition chest = p(r, "armor_" + tier, tile, 0, 10.5f, -3.3f, 7.7f, 6.2f, .55f);
            p(chest, "edge", tile, 0, 5.9f, -.05f, 8.1f, .65f, .7f);
            p(h, "helmet_" + tier, tile, 0, -.45f, .25f, 7.6f, 1.1f, 6.9f);
            for (int side = 0; side < 2; side++) {
                // Side 0 is arm_0 and gets the "l_" name; side 1 is arm_1 and gets "r_".
                PartDefinition a = r.getChild("arm_" + side);
                p(a, "armor_shoulder_" + (side == 0 ? "l_" : "r_") + tier, tile, 0, 0, 0, 4.1f, 2.2f, 4.1f);
            }
        }
        PartDefinition a = r.getChild("arm_1");
        // "variant_sword" matches none of holder's prop names, so it hangs on arm_1 itself rather
        // than under default_gear.
        PartDefinition sword = p(a, "variant_sword", metal, 0, 7.5f, -3.1f, 1.4f, 6.4f, .7f);
        p(sword, "crossguard", metal, 0, 5.7f, 0, 3.9f, .7f, 1.1f);
        // The hilt always uses tile 3, in both origins.
        p(sword, "hilt", 3, 0, 6.4f, 0, 1f, 3f, 1f);
    }
    /**
     * Builds the body and its front and back plates, then the head, then the arms. Arm 1 carries
     * the volley brace and focus parts, which holder moves under that arm's gear. The tilts come
     * last because they need their named parts to exist.
     */
    private static void blastling(PartDefinition r) {
        p(r, "body", 0, 0, 10f, 1.1f, 6.2f, 10.7f, 4.7f);
        p(r, "dorsal_carapace", 3, 0, 8.2f, 2.6f, 9.1f, 7.4f, 4.7f);
        for (int side : new int[]{-1, 1}) {
            p(r, "rib_plate_" + side, 4, side * 2.7f, 10f, -1f, 2.2f, 6.6f, 2.1f);
            p(r, "lower_plate_" + side, 3, side * 2.3f, 17.1f, -1.2f, 2.8f, 3.4f, 1.8f);
            // Side -1 becomes leg 0 and side 1 becomes leg 1, the same mapping the later builders
            // use.
            leg(r, side < 0 ? 0 : 1, 11, 14, side * 2.25f, 21f, 1.5f, 2.7f);
        }
        PartDefinition h = head(r, 1, 2f, -2f, 6.9f, 6.8f, 5.8f);
        for (int side : new int[]{-1, 1}) {
            // These reuse the names from head(), so they replace the default sockets and eyes with
            // smaller ones at x = ±1.6.
            p(h, "socket_" + side, 10, side * 1.6f, 2.3f, -3.05f, 1.8f, 1.5f, .35f);
            p(h, side < 0 ? "eye_l" : "eye_r", 2, side * 1.6f, 2.7f, -3.3f, .9f, .55f, .2f);
            p(h, "jaw_lobe_" + side, 9, side * 1.8f, 5.4f, -2.8f, 2.3f, 1.8f, 2.2f);
            p(h, "temple_" + side, 3, side * 3.1f, .8f, .4f, 1.4f, 4.1f, 4.5f);
        }
        p(h, "forehead_keel", 4, 0f, -.6f, .2f, 2.5f, 1.4f, 5.8f);
        PartDefinition left = arm(r, 0, 0, 1, -5.1f, 10f, .8f, 2.3f, 10.5f);
        p(left, "elbow_plate", 3, 0, 4.3f, .3f, 3.1f, 3.8f, 3.9f);
        PartDefinition firing = arm(r, 1, 11, 1, 5.3f, 9.2f, -.8f, 3.1f, 11.8f);
        p(firing, "upper_shield", 4, 0, .2f, .3f, 4.5f, 3.6f, 4.3f);
        p(firing, "volley_brace", 13, 0, 6.1f, -1.2f, 4.5f, 5.2f, 3.5f);
        for (int side : new int[]{-1, 1}) { p(firing, "focus_prong_" + side, 7, side * 1.65f, 7.3f, -3.2f, .8f, 4.1f, 1.1f); p(firing, "focus_fork_" + side, 2, side * 1.65f, 7.5f, -3.84f, .5f, 2.3f, .3f); }
        p(firing, "focus_bridge", 7, 0, 11f, -3.2f, 4.2f, .8f, 1.1f);
        p(r, "waist_binding", 8, 0, 19.4f, 1f, 7.4f, 1.4f, 5.6f);
        // The carapace leans 0.15 rad about x, and the two arms splay about z in opposite
        // directions, 0.08 and -0.12 rad.
        tilt(r, "dorsal_carapace", .15f, 0, 0); tilt(r, "arm_0", 0, 0, .08f); tilt(r, "arm_1", 0, 0, -.12f);
    }
    private static void endersent(PartDefinition r) {
        // Everything except the tile-13 knuckle and tile-6 lumbar ring uses tile 1.
        p(r, "body", 1, 0, 8.5f, 1.4f, 11f, 11.1f, 7.7f);
        p(r, "chest_left", 1, -3.2f, 9f, -2.2f, 4.4f, 7.8f, 1.6f);
        p(r, "chest_right", 1, 3.2f, 9f, -2.2f, 4.4f, 7.8f, 1.6f);
        PartDefinition h = head(r, 1, 1f, -1.8f, 5.8f, 7.6f, 6.3f);
        p(h, "long_lower_jaw", 1, 0, 6f, -3f, 4.9f, 2.4f, 3.1f); p(h, "forehead_plate", 1, 0, -.7f, 0, 6.8f, 2f, 5.9f);
        // Each pass builds one side's arm, forearm, knuckle and leg. The arms are 15.1 long, which
        // reaches well below the legs' tops at 20.
        for (int s : new int[]{-1, 1}) { PartDefinition a = arm(r, s < 0 ? 0 : 1, 1, 1, s * 7.2f, 8.5f, 0, 4.6f, 15.1f); p(a, "heavy_forearm", 1, 0, 8f, -.5f, 5.4f, 6.7f, 5f); p(a, "knuckle", 13, 0, 14f, -2f, 4.3f, 1.3f, 1.1f); leg(r, s < 0 ? 0 : 1, 1, 1, s * 3.1f, 20f, 1.8f, 3.6f); }
        p(r, "neck_shroud", 1, 0, 6.5f, 1f, 8.3f, 2.3f, 6.7f); p(r, "lumbar_ring", 6, 0, 18f, 1.6f, 10.1f, 1f, 7.9f);
    }
    private static void royal(PartDefinition r) {
        p(r, "body", 4, 0, 9f, 0, 10.4f, 11f, 6.1f); p(r, "cuirass", 13, 0, 9f, -3f, 9.8f, 8f, 1.9f); p(r, "gorget", 15, 0, 7.6f, -1f, 10.8f, 2f, 5.6f);
        // The head's default eyes and brows stay in place, and the visor parts are layered in
        // front of them at z -3.2 and -3.7.
        PartDefinition h = head(r, 3, 1f, -.4f, 6.7f, 6.6f, 6.2f); p(h, "closed_visor", 13, 0, 1.3f, -3.2f, 7.4f, 3.3f, .8f); p(h, "visor_slot", 1, 0, 2.5f, -3.7f, 5.5f, .55f, .1f); p(h, "crown_ridge", 15, 0, -1f, 0, 1.7f, 3f, 7.1f);
        PartDefinition left = arm(r, 0, 13, 3, -6.2f, 9f, 0, 3.6f, 10f); arm(r, 1, 13, 3, 6.2f, 9f, 0, 3.6f, 10f);
        // "royal_shield" is not a prop name, and it is added to arm 0, so it and its rib and toe
        // stay on that arm.
        PartDefinition shield = p(left, "royal_shield", 13, -.5f, 2f, -4.4f, 7.7f, 12.6f, 1.4f); p(shield, "center_rib", 15, 0, .8f, -.8f, .85f, 11.1f, .5f); p(shield, "toe", 13, 0, 12.3f, 0, 5.1f, 2.4f, 1.2f);
        // Pauldrons and tassets are attached to the root, not the arms, so they do not move with
        // the arm joints.
        for (int s : new int[]{-1, 1}) { p(r, "pauldron_" + s, 13, s * 6.3f, 7.8f, 0, 5.4f, 3f, 7.1f); leg(r, s < 0 ? 0 : 1, 4, 13, s * 3f, 20f, 0, 3.9f); p(r, "tasset_" + s, 13, s * 3f, 18.5f, -2.8f, 4.1f, 4f, 1f); }
    }
    private static void illusioner(PartDefinition r) {
        p(r, "body", 1, 0, 10f, 0, 6.9f, 10.4f, 4.8f); p(r, "embroidered_stole", 8, 0, 10f, -2.65f, 2.8f, 11.8f, .6f); p(r, "waist_sash", 9, 0, 17.7f, -.1f, 7.4f, 1.4f, 5.5f);
        PartDefinition h = head(r, 3, 2f, -.6f, 6.4f, 7.2f, 5.8f);
        // One pass per side replaces the head's sockets and eyes (eyes here use tile 5) and adds
        // mask, cowl, cape, coat and leg parts.
        for (int side : new int[]{-1, 1}) { p(h, "socket_" + side, 10, side * 1.5f, 2.8f, -3.05f, 1.6f, .9f, .4f); p(h, side < 0 ? "eye_l" : "eye_r", 5, side * 1.5f, 3f, -3.35f, .75f, .4f, .15f); p(h, "mask_cheek_" + side, 2, side * 1.9f, 3.7f, -3f, 2.2f, 2.7f, .65f); p(h, "mask_brow_" + side, 2, side * 1.8f, 1.7f, -3.05f, 2.6f, .9f, .8f); p(h, "cowl_side_" + side, 1, side * 3.5f, .2f, .5f, 1.3f, 7.3f, 6.3f); p(r, "cape_shoulder_" + side, 4, side * 4.4f, 8.5f, 1.6f, 4.2f, 3.2f, 6.1f); p(r, "coat_tail_" + side, 1, side * 2.1f, 19f, 1.4f, 3.5f, 7.3f, 4.8f); p(r, "coat_trim_" + side, 8, side * 2.1f, 25f, -1.1f, 3.5f, 1.2f, .55f); leg(r, side < 0 ? 0 : 1, 0, 14, side * 1.8f, 22f, .5f, 2.6f); }
        p(h, "cowl_top", 4, 0, -.8f, .4f, 8.1f, 1.8f, 6.7f); p(r, "cape_back", 4, 0, 10f, 3.1f, 9.2f, 15.4f, 1.2f); p(r, "cape_clasp", 15, 0, 9.2f, -2.9f, 2f, 1.9f, .7f);
        PartDefinition left = arm(r, 0, 4, 3, -5.4f, 10f, -.3f, 2.8f, 9.8f); PartDefinition right = arm(r, 1, 1, 3, 5.4f, 10f, -.3f, 2.8f, 9.8f);
        // mirror_plate is a prop name, but arm 0 has no "default_gear", so it stays on the arm.
        // mirror_surface is its sibling, not its child.
        p(left, "mirror_plate", 15, 0, 5f, -2.6f, 4.7f, 6.6f, .8f); p(left, "mirror_surface", 13, 0, 5.7f, -3.06f, 3.8f, 5.2f, .16f);
        // All focus parts start with "illusion_focus_", so they go under arm 1's gear. The side
        // tines at x ±1.8 hang from y -2 to 2, around the cap that shaft puts at y -1.8.
        shaft(right, "illusion_focus", 15, -1f, 15f); p(right, "illusion_focus_left", 15, -1.8f, -2f, -3f, .7f, 4f, .9f); p(right, "illusion_focus_right", 15, 1.8f, -2f, -3f, .7f, 4f, .9f); p(right, "illusion_focus_glass", 5, 0, -2.7f, -3f, 1.7f, 2.4f, 1.1f);
        p(r, "belt_book", 12, -3.5f, 17.2f, -2.4f, 2.4f, 4.4f, 1.5f); tilt(r, "arm_0", 0, 0, -.15f); tilt(r, "arm_1", 0, 0, .08f);
    }
    private static void mage(PartDefinition r) {
        // The default face from head() is kept; the hood peak and nose are added over it.
        p(r, "body", 4, 0, 10f, 0, 6.5f, 10.4f, 4.5f); PartDefinition h = head(r, 3, 2.4f, -1f, 6f, 7f, 5.5f); p(h, "hood_peak", 4, 0, -1f, 1f, 7f, 1.5f, 6.9f); p(h, "long_nose", 3, 0, 3.4f, -3.4f, 1.35f, 3f, 1.6f);
        p(r, "stole", 15, 0, 10f, -2.5f, 1.3f, 8.8f, .4f); p(r, "back_cape", 4, 0, 9.8f, 2.6f, 7.6f, 12.4f, .8f);
        // focus_fork_l and focus_fork_r match the "focus_fork_" prefix, so they join the staff
        // parts under arm 1's gear.
        PartDefinition hand = arm(r, 1, 4, 3, 4.6f, 10f, 0, 2.3f, 9.3f); shaft(hand, "mage_staff", 13, -2.6f, 18.4f); p(hand, "focus_fork_l", 15, -.7f, -4f, -3f, 1f, 2f, 1f); p(hand, "focus_fork_r", 15, 1.5f, -4f, -3f, 1f, 2f, 1f);
        // The book parts are prop names but sit on arm 0, which has no "default_gear", so they
        // stay on the arm.
        PartDefinition book = arm(r, 0, 4, 3, -4.6f, 10f, 0, 2.3f, 9.3f); p(book, "closed_book", 0, 0, 6.3f, -2.5f, 3.8f, 4.8f, 1.2f); p(book, "paper_edge", 2, 0, 6.8f, -3.2f, 3.1f, 3.7f, .25f); leg(r, 0, 4, 3, -1.8f, 21f, 0, 2.6f); leg(r, 1, 4, 3, 1.8f, 21f, 0, 2.6f);
    }
    private static void enchanter(PartDefinition r) {
        // The crown flanges sit at x ±2.7, just above the band.
        p(r, "body", 4, 0, 10f, 0, 8.8f, 10f, 6f); p(r, "layered_collar", 15, 0, 8f, -.5f, 10.4f, 2f, 6.9f); PartDefinition h = head(r, 3, 2f, -.5f, 6.8f, 6.7f, 6f); p(h, "crown_band", 15, 0, -.3f, 0, 7.5f, 1.2f, 6.8f); for (int s : new int[]{-1, 1}) p(h, "crown_flange_" + s, 15, s * 2.7f, -1.5f, .3f, 1.2f, 2.3f, 4f);
        for (int s : new int[]{-1, 1}) { p(r, "front_panel_" + s, 4, s * 2.8f, 16f, -2.7f, 4.2f, 9f, .7f); p(r, "panel_edge_" + s, 15, s * 4.8f, 16f, -2.7f, .45f, 8.5f, .8f); leg(r, s < 0 ? 0 : 1, 1, 3, s * 2.4f, 22f, 0, 3f); }
        // Each page is tilted ±0.25 rad about y right after it is added. tilt resolves the name
        // through holder just as p did, so both find the page on arm 0 itself.
        PartDefinition book = arm(r, 0, 4, 3, -5.8f, 10f, 0, 3.1f, 9f); p(book, "codex_spine", 0, 0, 5.7f, -2.4f, .6f, 6.2f, 1.2f); for (int s : new int[]{-1, 1}) { p(book, "page_" + s, 2, s * 1.4f, 6f, -2.8f, 2.5f, 5.3f, .35f); tilt(book, "page_" + s, 0, s * .25f, 0); }
        // focus_prism is a listed prop, so it sits under arm 1's gear beside the staff parts.
        PartDefinition focus = arm(r, 1, 4, 3, 5.8f, 10f, 0, 3.1f, 9f); shaft(focus, "enchanting_staff", 15, -1.4f, 16f); p(focus, "focus_prism", 5, .4f, -2.4f, -3f, 2.1f, 2.8f, 2.1f);
    }
    private static void watchling(PartDefinition r) {
        p(r, "body", 1, 0, 10.4f, 1f, 7f, 9.8f, 5.9f); p(r, "raised_scapulae", 1, 0, 8.9f, 2.6f, 10.5f, 3.5f, 4.2f); p(r, "neck", 1, 0, 6.5f, -.8f, 3.2f, 4.2f, 3.6f);
        PartDefinition h = head(r, 1, 1.7f, -2.3f, 5.7f, 6.1f, 6.4f); p(h, "jaw_l", 1, -1.5f, 5f, -3.1f, 2.1f, 2.1f, 2.8f); p(h, "jaw_r", 1, 1.5f, 5f, -3.1f, 2.1f, 2.1f, 2.8f);
        // The wrist spur's x offset takes the side's sign, so each spur points outward from its
        // own arm.
        for (int s : new int[]{-1, 1}) { PartDefinition a = arm(r, s < 0 ? 0 : 1, 1, 1, s * 5.3f, 10f, .2f, 2.8f, 12.8f); p(a, "wrist_spur", 13, s * .9f, 9f, -.3f, .6f, 3f, 3.1f); leg(r, s < 0 ? 0 : 1, 1, 1, s * 2.4f, 21f, 1.8f, 2.7f); }
        p(r, "rear_crest", 6, 0, 9f, 4f, 1.4f, 9f, 1.3f);
    }
    private static void blaze(PartDefinition r) {
        // The fuel cradle and inset sit behind the body at z 4.1 and 5.9, on the root rather than
        // an arm.
        p(r, "body", 0, 0, 12f, 0, 8.3f, 9f, 6.5f); PartDefinition h = head(r, 14, 3.7f, -.9f, 8.4f, 7.4f, 6.9f); tusks(h, 8.4f, -4f); p(h, "ash_brow", 1, 0, .8f, -3.1f, 8.6f, 1f, 1.1f); p(r, "heat_bib", 13, 0, 12f, -3.4f, 6.6f, 5.5f, 1f); p(r, "fuel_cradle", 6, 0, 12f, 4.1f, 7.2f, 7.4f, 3.3f); p(r, "fuel_inset", 11, 0, 13f, 5.9f, 5.4f, 4.3f, .4f);
        // Arm 1 is built first so the nozzle, a listed prop, can be placed under its gear. Arm 0
        // comes later; equipment finds both arms by name either way.
        PartDefinition a = arm(r, 1, 0, 14, 5.3f, 12f, 0, 3.2f, 7.7f); p(a, "nozzle", 13, 0, 5f, -3.1f, 3.7f, 3.2f, 2.5f); p(a, "nozzle_mouth", 1, 0, 5.4f, -4.5f, 2.2f, 1.8f, .3f); arm(r, 0, 0, 14, -5.3f, 12f, 0, 3.2f, 7.7f); leg(r, 0, 0, 1, -2.6f, 22f, 0, 3.6f); leg(r, 1, 0, 1, 2.6f, 22f, 0, 3.6f);
    }
    private static void brute(PartDefinition r) {
        p(r, "body", 14, 0, 10f, 0, 11f, 10.8f, 7.2f); p(r, "hunched_back", 14, 0, 8.4f, 2.1f, 10.5f, 4f, 6.2f); PartDefinition h = head(r, 14, 1.8f, -1.3f, 8f, 7.5f, 6.8f); tusks(h, 8f, -4f);
        // The cleaver shaft and blade start with "cleaver_", so they go under arm 1's gear. The
        // harness strap is then rotated -0.35 rad about z so it runs diagonally across the chest.
        PartDefinition left = arm(r, 0, 14, 14, -7f, 9.8f, 0, 4.3f, 11.7f); PartDefinition right = arm(r, 1, 14, 14, 7f, 9.8f, 0, 4.3f, 11.7f); p(left, "massive_shoulder", 13, -.5f, -.7f, 0, 6.7f, 4.4f, 7.6f); p(right, "leather_wrap", 0, 0, 5.6f, 0, 4.7f, 3.4f, 4.8f); shaft(right, "cleaver", 13, 5f, 12f); p(right, "cleaver_blade", 13, 2.1f, 1.1f, -3f, 4.2f, 8.8f, 1.2f); p(r, "diagonal_harness", 0, -1f, 10f, -3.8f, 1.3f, 10f, .7f); tilt(r, "diagonal_harness", 0, 0, -.35f);
        leg(r, 0, 0, 13, -3.2f, 21f, 0, 4f); leg(r, 1, 0, 13, 3.2f, 21f, 0, 4f);
    }
    private static void mace(PartDefinition r) {
        // The "mace_" prefix covers the shaft, grip, cap, head and both flanges, so the whole
        // weapon hangs under arm 1's gear. Arm 0 gets no extra parts.
        p(r, "body", 0, 0, 12f, 0, 9.4f, 9.5f, 6.8f); PartDefinition h = head(r, 14, 4f, -1f, 8.1f, 7.2f, 6.7f); tusks(h, 8.1f, -3.8f); p(h, "iron_cap", 13, 0, -.5f, .2f, 8.7f, 2f, 7.3f); arm(r, 0, 14, 14, -5.9f, 12f, 0, 3.7f, 7.5f); PartDefinition a = arm(r, 1, 14, 14, 5.9f, 12f, 0, 3.7f, 7.5f); shaft(a, "mace", 13, 1f, 13f); p(a, "mace_head", 13, .4f, -1.7f, -3f, 5.2f, 4.1f, 4.6f); for (int s : new int[]{-1, 1}) p(a, "mace_flange_" + s, 13, s * 2.7f, -1.4f, -3f, 1.1f, 3.6f, 3.2f); p(r, "belly_band", 13, 0, 19f, 0, 9.8f, 1.4f, 7.1f); leg(r, 0, 0, 13, -2.8f, 22f, 0, 3.7f); leg(r, 1, 0, 13, 2.8f, 22f, 0, 3.7f);
    }
    private static void builder(PartDefinition r) {
        p(r, "body", 0, 0, 11f, 0, 8.6f, 10.3f, 6f); PartDefinition h = head(r, 14, 3f, -1.2f, 7.8f, 7.2f, 6.5f); tusks(h, 7.8f, -3.7f); p(h, "work_band", 6, 0, .6f, .2f, 8.2f, 1.4f, 6.9f); p(r, "apron", 0, 0, 13f, -3.2f, 6.2f, 10f, .65f); p(r, "tool_belt", 6, 0, 18f, -.1f, 9f, 1.3f, 6.6f);
        // Boards are centred at x 0, at y = 10 + (s + 1) * 2, i.e. 10 for s = -1 and 14 for s = 1.
        // The uprights stand at x ±2.9.
        for (int s : new int[]{-1, 1}) { p(r, "rack_upright_" + s, 6, s * 2.9f, 8f, 4.3f, 1f, 13f, 1.2f); p(r, "rack_board_" + s, 6, 0, 10 + (s + 1) * 2, 5f, 8.4f, 2.2f, 1.4f); }
        // The hammer parts start with "hammer_", so they attach under arm 1's gear.
        arm(r, 0, 0, 14, -5.8f, 11f, 0, 3.1f, 9.5f); PartDefinition a = arm(r, 1, 0, 14, 5.8f, 11f, 0, 3.1f, 9.5f); shaft(a, "hammer", 13, 5f, 9.5f); p(a, "hammer_head", 13, .4f, 3.7f, -3f, 5.6f, 2.6f, 3.4f); leg(r, 0, 0, 1, -2.5f, 21.6f, 0, 3.4f); leg(r, 1, 0, 1, 2.5f, 21.6f, 0, 3.4f);
    }
    private static void portal(PartDefinition r) {
        p(r, "body", 0, 0, 10f, 0, 11f, 10.6f, 7f); p(r, "stepped_breastplate", 13, 0, 10f, -3.6f, 9.8f, 7f, 1.8f); PartDefinition h = head(r, 14, 2f, -.9f, 8.3f, 7f, 6.8f); tusks(h, 8.3f, -3.9f); p(h, "helmet_keystone", 13, 0, -1.5f, -.1f, 3.2f, 2f, 7.4f);
        for (int s : new int[]{-1, 1}) { p(r, "pillar_pauldron_" + s, 13, s * 6.8f, 8f, 0, 4.8f, 4.2f, 6.8f); leg(r, s < 0 ? 0 : 1, 0, 13, s * 3.3f, 21f, 0, 4.1f); p(r, "back_frame_" + s, 13, s * 3.7f, 7f, 4.1f, 1.2f, 12.2f, 1.1f); }
        // The slab shield and its key are not prop names and stay on arm 0. The guard blade's
        // shaft parts and "blade_edge" go under arm 1's gear.
        PartDefinition shield = arm(r, 0, 0, 14, -6.5f, 11f, 0, 3.8f, 9.2f); p(shield, "slab_shield", 13, -.7f, 2f, -4.2f, 7.2f, 11.5f, 1.6f); p(shield, "shield_key", 15, -.7f, 5f, -5.1f, 3f, 3.7f, .4f); PartDefinition a = arm(r, 1, 0, 14, 6.5f, 11f, 0, 3.8f, 9.2f); shaft(a, "guard_blade", 13, 0, 17f); p(a, "blade_edge", 13, 1.9f, -1f, -3f, 2.4f, 8f, .8f);
    }
    private static void ember(PartDefinition r) {
        p(r, "body", 0, 0, 10.7f, 0, 7.7f, 10.3f, 5.6f); p(r, "insulated_apron", 9, 0, 11.1f, -3f, 6.4f, 11.5f, .8f); p(r, "apron_hem", 7, 0, 22.2f, -3.15f, 6.8f, 1.2f, .8f);
        PartDefinition h = head(r, 2, 2.5f, -1.1f, 6.3f, 7.1f, 5.8f);
        // One pass per side replaces sockets and eyes (here both use tile 10), adds hood and
        // respirator pieces, yoke parts, an arm with its gauntlet and cuff, and a leg.
        for (int side : new int[]{-1, 1}) { p(h, "socket_" + side, 10, side * 1.4f, 2.1f, -3.1f, 1.4f, .8f, .4f); p(h, side < 0 ? "eye_l" : "eye_r", 10, side * 1.4f, 2.3f, -3.35f, .8f, .35f, .15f); p(h, "hood_side_" + side, 8, side * 3.5f, -.1f, .8f, 1.3f, 7.9f, 6.2f); p(h, "respirator_vent_" + side, 1, side * 1.6f, 4.9f, -3.45f, 1.1f, 1.6f, .5f); p(r, "carrying_yoke_" + side, 3, side * 2.8f, 9.4f, .5f, 1.3f, 11.2f, 7.1f); p(r, "yoke_rivet_" + side, 14, side * 2.8f, 13.4f, -3.17f, .6f, .6f, .35f);
            PartDefinition a = arm(r, side < 0 ? 0 : 1, 8, 3, side * 5.3f, 10.6f, -.1f, 3.1f, 9.6f); p(a, "heat_gauntlet", 3, 0, 6f, -.3f, 3.7f, 4.3f, 4.1f); p(a, "copper_cuff", 14, 0, 5.6f, -.3f, 3.9f, .9f, 4.3f); leg(r, side < 0 ? 0 : 1, 0, 3, side * 2.1f, 22f, 0, 2.9f); }
        p(h, "hood_roof", 8, 0, -1.2f, .5f, 8.4f, 1.5f, 7.5f); p(h, "filter_mask", 2, 0, 4.1f, -3.05f, 3f, 2.8f, 1.1f); p(r, "padded_collar", 7, 0, 9.1f, 0, 9f, 1.6f, 6.6f);
        // Added directly rather than through p, so the group has no surface box and holder is
        // skipped. Its children are placed relative to (0, 12, 5.3).
        PartDefinition basket = r.addOrReplaceChild("brazier", CubeListBuilder.create(), PartPose.offset(0, 12f, 5.3f));
        p(basket, "basket_floor", 13, 0, 5.1f, 0, 7.9f, 1.1f, 5.3f); p(basket, "recessed_coal", 12, 0, 2f, .1f, 6.3f, 2.8f, 3.8f); p(basket, "embers", 5, 0, .9f, .1f, 6.4f, 1.3f, 3.9f);
        for (int side : new int[]{-1, 1}) { p(basket, "iron_side_" + side, 1, side * 3.5f, .8f, .1f, .65f, 4.8f, 5.1f); p(basket, "upper_handle_" + side, 14, side * 3.5f, -2f, .1f, .8f, 3.1f, 1.1f); }
        p(basket, "inner_heat_shield", 4, 0, .8f, -2.5f, 7.7f, 5.1f, .55f);
        // Bar names use the x value: "rear_bar_-2", "rear_bar_0" and "rear_bar_2".
        for (int x : new int[]{-2, 0, 2}) p(basket, "rear_bar_" + x, 1, x, 1f, 2.45f, .35f, 3.8f, .45f);
        // The arms are tilted ±0.13 rad about z in opposite directions, after both exist.
        p(basket, "rear_rail", 1, 0, .7f, 2.5f, 7.8f, .7f, .65f); p(r, "waist_belt", 3, 0, 19f, 0, 8.1f, 1.3f, 6.1f); p(r, "waist_clasp", 14, 0, 19f, -3.2f, 1.8f, 1.3f, .4f); tilt(r, "arm_0", 0, 0, .13f); tilt(r, "arm_1", 0, 0, -.13f);
    }
    private static void watcher(PartDefinition r) {
        p(r, "body", 0, 0, 13f, 0, 7.3f, 8.1f, 5.3f); p(r, "chest_carriage", 4, 0, 13f, -2.6f, 6.2f, 4.9f, .9f); p(r, "neck", 3, 0, 9f, -.5f, 2.7f, 4.6f, 3.1f);
        PartDefinition h = head(r, 2, 1.6f, -.8f, 7.1f, 7.2f, 6.2f); p(h, "visor_housing", 4, 0, 2f, -3.3f, 8.1f, 2.4f, 1.1f); p(h, "visor_slot", 1, 0, 2.7f, -3.9f, 6.6f, .8f, .2f); p(h, "sight_insert", 5, 0, 2.8f, -4.03f, 1.3f, .5f, .15f); p(h, "counterweight", 4, 0, 2f, 3.2f, 5.7f, 3.8f, 2.4f);
        // A third leg, leg_2, sits at x 0 and z 3.8, behind the two side legs, giving three legs
        // of 9 units each.
        arm(r, 0, 0, 3, -5f, 13f, 0, 2.1f, 8.8f); arm(r, 1, 0, 3, 5f, 13f, 0, 2.1f, 8.8f); leg(r, 0, 3, 4, -3.2f, 21f, -.8f, 2.5f); leg(r, 1, 3, 4, 3.2f, 21f, -.8f, 2.5f); leg(r, 2, 3, 4, 0, 21f, 3.8f, 2.7f); p(r, "rear_brace", 4, 0, 17f, 3.4f, 1.3f, 6.5f, 1.3f);
    }
    private static void shoal(PartDefinition r) {
        // "shield" is attached to the root at arm height, not to an arm, and holder does not treat
        // it as a prop. Its shell pieces and rims are children of that group.
        p(r, "body", 3, 0, 11f, 0, 9.5f, 9.7f, 6.6f); p(r, "sternum_shell", 0, 0, 10f, -3.1f, 8.5f, 7.9f, 2f); p(r, "upper_shell_lip", 4, 0, 9.5f, -2f, 10.6f, 1.2f, 5.5f); p(r, "back_carapace", 0, 0, 10.3f, 3.8f, 10.4f, 9.3f, 3.2f); PartDefinition h = head(r, 2, 3.2f, -.6f, 6.2f, 6.5f, 5.6f); p(h, "shell_helmet", 0, 0, -.7f, .4f, 7.8f, 2.4f, 6.8f); p(h, "keel", 4, 0, -2f, .4f, 1.1f, 2f, 5.3f); arm(r, 0, 3, 4, -6.2f, 11f, 0, 3.1f, 9.2f); arm(r, 1, 3, 4, 6.2f, 11f, 0, 3.1f, 9.2f); leg(r, 0, 3, 0, -2.8f, 21.2f, 0, 3.7f); leg(r, 1, 3, 0, 2.8f, 21.2f, 0, 3.7f); PartDefinition sh = p(r, "shield", 4, -5.9f, 11f, -4.7f, 7.4f, 1.1f, 1.4f); p(sh, "broad_shell", 0, 0, 1f, -.2f, 8.3f, 8.6f, 1.7f); p(sh, "lower_shell", 0, 0, 9.6f, -.1f, 5.6f, 3.5f, 1.5f); p(sh, "ridge", 4, 0, 1f, -1.3f, .8f, 11.1f, .5f); for (int s : new int[]{-1, 1}) p(sh, "rim_" + s, 4, s * 3.8f, 1f, 0, .6f, 8.7f, 1.9f);
    }
    private static void steam(PartDefinition r) {
        p(r, "body", 0, 0, 11f, 0, 6.6f, 9.8f, 4.8f); p(r, "breast_harness", 3, 0, 12f, -2.5f, 5.6f, 6.8f, .7f); PartDefinition h = head(r, 2, 2.7f, -1.5f, 5.9f, 7.6f, 5.1f); p(h, "visor", 1, 0, 2.5f, -2.8f, 4.7f, 1.5f, .5f); p(h, "respirator", 5, 0, 5f, -3f, 2.7f, 1.5f, 1.3f);
        // The three bands sit at y 0.9, 4.7 and 8.5 inside the reservoir joint, spanning its 10.1
        // height.
        PartDefinition tank = p(r, "reservoir", 4, 0, 9f, 4.4f, 6.6f, 10.1f, 4.4f); for (int i = 0; i < 3; i++) p(tank, "band_" + i, 5, 0, .9f + i * 3.8f, 0, 7f, .7f, 4.8f); p(r, "left_siphon_pipe", 5, -3.6f, 4.2f, 4.6f, 1.1f, 14f, 1.1f); p(r, "right_exhaust_pipe", 5, 3.6f, 1.7f, 4.6f, 1.3f, 16.5f, 1.3f); p(r, "pipe_elbow", 5, 2.5f, 1.2f, 4.6f, 3.4f, 1.1f, 1.8f);
        // Each side's arm gets a work cuff. Legs start at 21.5, so each is 8.5 tall.
        for (int s : new int[]{-1, 1}) { PartDefinition a = arm(r, s < 0 ? 0 : 1, 0, 3, s * 4.7f, 11f, 0, 2.4f, 9.3f); p(a, "work_cuff", 5, 0, 7.5f, 0, 2.9f, 1.3f, 3.8f); leg(r, s < 0 ? 0 : 1, 3, 5, s * 1.9f, 21.5f, .5f, 2.8f); }
        p(r, "pressure_coupling", 5, 0, 16f, -3f, 2.9f, 2.4f, 1.2f); p(r, "coat_tail", 0, 0, 19f, 1f, 7.1f, 4.2f, 4.8f);
    }
    private static void anchor(PartDefinition r) {
        // The head sits low and forward, at y 10.3 and z -5, in front of the body.
        p(r, "body", 0, 0, 17f, 1f, 12f, 6.5f, 10.7f); p(r, "segmented_shell", 0, 0, 14.7f, 1.7f, 12.8f, 3f, 10.8f); PartDefinition h = head(r, 2, 10.3f, -5f, 6.5f, 6.4f, 5.3f); p(h, "brow_guard", 4, 0, 1.2f, -2.8f, 7f, .9f, .8f); p(h, "jaw", 3, 0, 5.1f, -2.4f, 5.4f, 1.4f, 2.1f);
        // Legs are built inline instead of through leg(). n alternates the side (-1 for even, 1
        // for odd), and n < 2 places the pair at the front (z -3.8), the rest at z 4.6. Each leg
        // starts at 22 and is 6 tall; the foot joint at 5.6 inside it has a 2.4-tall box, so it
        // also ends at design y 30.
        for (int n = 0; n < 4; n++) { float s = n % 2 == 0 ? -1 : 1; PartDefinition leg = p(r, "leg_" + n, 3, s * 6f, 22f, n < 2 ? -3.8f : 4.6f, 3.1f, 6f, 3.4f); p(leg, "spreading_foot", 5, s * .5f, 5.6f, -.5f, 4.4f, 2.4f, 4.7f); p(leg, "joint_cap", 4, 0, -.6f, 0, 4.1f, 1.6f, 4.1f); }
        arm(r, 0, 4, 5, -7.2f, 17f, -3.5f, 2.5f, 7.8f); arm(r, 1, 4, 5, 7.2f, 17f, -3.5f, 2.5f, 7.8f);
        // The frame's "arm_-1" and "arm_1" are children of anchor_frame. The root's own arm_1,
        // which equipment fetches, is a different part.
        PartDefinition frame = r.addOrReplaceChild("anchor_frame", CubeListBuilder.create(), PartPose.offset(0, 6f, 3f)); p(frame, "crossbeam", 4, 0, 1f, 0, 11.7f, 1.7f, 2.2f); p(frame, "shaft", 4, 0, 2f, 0, 2.1f, 10f, 2.3f); for (int s : new int[]{-1, 1}) { p(frame, "arm_" + s, 4, s * 3.9f, 10.5f, 0, 5.8f, 1.8f, 2.8f); p(frame, "fluke_" + s, 5, s * 6.2f, 7.8f, 0, 1.7f, 4.3f, 3.4f); }
        p(r, "shell_center_ridge", 4, 0, 14.1f, 1f, 1.1f, 1.1f, 10.6f);
    }
    private static void tracker(PartDefinition r) {
        p(r, "body", 0, 0, 11.4f, 0, 6.2f, 8.8f, 5.3f); p(r, "neck", 3, 0, 8f, -1f, 2.8f, 4f, 3.2f); PartDefinition h = head(r, 2, 1.6f, -1.4f, 5.9f, 6.7f, 6.1f); p(h, "narrow_muzzle", 3, 0, 5f, -3.1f, 4.1f, 1.5f, 1.7f);
        // Each sail is tilted after being added: s * 0.16 rad about y and s * 0.13 rad about z, so
        // the two sails turn in mirror directions. The folded membrane is a child of the sail
        // joint.
        for (int s : new int[]{-1, 1}) { p(h, "sensor_stalk_" + s, 4, s * 2, -.7f, 1f, .65f, 1.6f, .8f); p(h, "sensor_tip_" + s, 5, s * 2, -1.1f, 1f, 1.3f, .6f, 1.2f); PartDefinition fin = p(r, "sail_" + s, 4, s * 3.1f, 11f, 3f, .7f, 9.2f, 1f); p(fin, "folded_membrane", 5, s * .8f, .7f, 1f, 1.8f, 7.8f, 3.4f); tilt(r, "sail_" + s, 0, s * .16f, s * .13f); arm(r, s < 0 ? 0 : 1, 0, 4, s * 4.4f, 11.8f, .2f, 2.2f, 10.5f); leg(r, s < 0 ? 0 : 1, 3, 4, s * 2.6f, 20.8f, 1f, 2.7f); }
        // The tail counterweight sits behind the hips at z 3.9, on the root.
        p(r, "hip_yoke", 4, 0, 19f, 1f, 7.9f, 1.3f, 4.9f); p(r, "tail_counterweight", 3, 0, 18.5f, 3.9f, 2.8f, 3.1f, 2.4f);
    }
    /**
     * The private constructor keeps the class from being instantiated; it only offers static
     * builders.
     */
    private IdentityCreatureMeshes() {}
}
