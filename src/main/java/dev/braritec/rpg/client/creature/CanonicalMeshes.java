/*
 * Builds the native Minecraft model part trees that stand in for each canonical bestiary shape
 * tag. build looks up the kind's definition and picks per-family extents (foot, top, width, depth)
 * from fixed name sets. It then scales one root "canonical" bone so the silhouette fits the kind's
 * height and width with its feet on y 24, and hands that bone to one family builder. Every builder
 * draws through box, which pairs a named pivot bone with a scaled, textured surface cube. Later
 * calls rely on addOrReplaceChild replacing any earlier part of the same name. Humanoids share a
 * biped armature from person and add kit through held, headwear and defaultHand.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.CanonicalBestiary;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.PartDefinition;

/** Native replacements for every canonical Bestiary shape tag. */
final class CanonicalMeshes {
    private CanonicalMeshes() {}

    /**
     * Adds a named pivot bone at (x, y, z) under p and hangs a scaled cube off it as the child n +
     * "_surface". The visible box is w wide and d deep, centred on the pivot in X and Z, and runs
     * from the pivot's y to y + h, downward in model space. Callers attach more parts to the
     * returned pivot, so child coordinates are relative to it. Calling again with the same name
     * replaces the earlier bone and every child under it.
     */
    private static PartDefinition box(PartDefinition p, String n, int t, float x, float y, float z,
                                      float w, float h, float d) {
        // The pivot holds only position. Scaling lives on the surface child, so parts added to the
        // pivot later are not stretched by w, h and d.
        PartDefinition pivot = p.addOrReplaceChild(n, CubeListBuilder.create(), PartPose.offset(x, y, z));
        // Tile t selects a 16-pixel cell in a four-column grid, inset by 2 pixels: t = 5 gives u =
        // 5 % 4 * 16 + 2 = 18 and v = 5 / 4 * 16 + 2 = 18, and t = 13 gives u 18, v 50. The base
        // cube spans -1.5 to 1.5 in X and Z and 0 to 3 in Y, so scaling by w/3, h/3 and d/3
        // stretches it to the requested size.
        pivot.addOrReplaceChild(n + "_surface", CubeListBuilder.create()
                .texOffs(t % 4 * 16 + 2, t / 4 * 16 + 2)
                .addBox(-1.5F, 0, -1.5F, 3, 3, 3), new PartPose(0, 0, 0, 0, 0, 0, w / 3, h / 3, d / 3));
        // Any part named head gets these features, whatever the family, including a machine's
        // front panel. Later code that boxes eye_l, eye_r, brow_l or brow_r on the same head pivot
        // replaces them rather than adding a second set.
        if (n.equals("head")) {
            // Every head gets eyes and brows just in front of its face.
            int eye = t == 8 || t == 11 || t == 15 ? 2 : t == 1 || t == 4 ? 5 : 1;
            // Eyes sit at ±0.22 of the head width, 0.32 of its height down, and 0.15 in front of
            // the face at z = -d/2. A skull of 6.7 by 8.5 by 6.4 puts them at x ±1.474, y 2.72, z
            // -3.35. The recursion cannot loop, because none of these child names is head.
            box(pivot, "eye_l", eye, -w * 0.22F, h * 0.32F, -d / 2 - 0.15F, 1.1F, 1.1F, 0.25F);
            box(pivot, "eye_r", eye, w * 0.22F, h * 0.32F, -d / 2 - 0.15F, 1.1F, 1.1F, 0.25F);
            // Brows reuse the head's own tile and sit just above the eyes, at 0.26 of the height
            // against 0.32, in the same plane.
            box(pivot, "brow_l", t, -w * 0.22F, h * 0.26F, -d / 2 - 0.15F, 1.8F, 0.45F, 0.45F);
            box(pivot, "brow_r", t, w * 0.22F, h * 0.26F, -d / 2 - 0.15F, 1.8F, 0.45F, 0.45F);
        }
        return pivot;
    }

    /** Authored proportions for the humanoid shapes. */
    private record Anatomy(float torso, float depth, float skull, float crown, float faceDepth,
                           float arm, float shoulder, float leg) {}

    /**
     * Returns the authored proportions for a humanoid shape tag as person uses them. torso and
     * depth size the body; skull, crown and faceDepth size the head; arm is the arm width,
     * shoulder the arm's x offset and leg the leg width. Several tags share one entry. humanoid
     * also reads faceDepth for ender eyes and depth for armour on two shapes.
     */
    private static Anatomy anatomy(String s) {
        return switch (s) {
            case "enderling_ranged" -> new Anatomy(6.8F, 4.8F, 6.7F, 8.5F, 6.4F, 2.5F, 5.1F, 2.7F);
            case "enderling_melee" -> new Anatomy(8.1F, 5.9F, 7.2F, 8.6F, 7.6F, 3.3F, 5.7F, 2.9F);
            case "illager_guard", "giant_guard" -> new Anatomy(9.2F, 6.1F, 7.1F, 7.5F, 7.2F, 3.5F, 6.0F, 3.5F);
            case "tower_guard" -> new Anatomy(8.6F, 6.3F, 7.4F, 7.8F, 7.0F, 3.3F, 5.8F, 3.4F);
            case "skeleton_guard" -> new Anatomy(7.5F, 4.6F, 7.1F, 7.9F, 6.8F, 2.3F, 5.2F, 2.4F);
            case "mossy_skeleton", "coral_skeleton", "wither_archer" ->
                    new Anatomy(7.2F, 4.3F, 6.9F, 8.1F, 6.7F, 2.2F, 5.2F, 2.2F);
            case "skeleton_crowned" -> new Anatomy(7.7F, 5.1F, 7.7F, 8.3F, 7.1F, 2.7F, 5.4F, 2.8F);
            case "piglin_brute" -> new Anatomy(9.6F, 6.5F, 8.3F, 7.4F, 7.7F, 3.8F, 6.2F, 3.7F);
            case "blaze_runt", "mace_runt" -> new Anatomy(7.1F, 5.1F, 7.9F, 7.5F, 7.2F, 2.8F, 5.2F, 3.0F);
            case "piglin_builder" -> new Anatomy(8.8F, 6.1F, 8.0F, 7.6F, 7.4F, 3.2F, 5.7F, 3.4F);
            case "piglin_hunter", "piglin_hunter_undead" -> new Anatomy(7.5F, 5.3F, 7.8F, 7.6F, 7.2F, 2.7F, 5.3F, 3.0F);
            case "fungal_piglin", "fungal_piglin_undead" ->
                    new Anatomy(8.6F, 6.1F, 8.1F, 7.3F, 7.5F, 3.1F, 5.6F, 3.4F);
            case "portal_guard" -> new Anatomy(9.1F, 6.4F, 8.1F, 7.8F, 7.6F, 3.6F, 6.0F, 3.6F);
            case "spore_medic" -> new Anatomy(8.2F, 6.2F, 8.2F, 7.5F, 7.5F, 3.0F, 5.5F, 3.3F);
            case "arch_illager" -> new Anatomy(6.9F, 4.9F, 8.5F, 8.7F, 7.4F, 2.5F, 5.1F, 2.8F);
            case "prime_enchanter" -> new Anatomy(8.8F, 6.1F, 7.4F, 8.3F, 7.3F, 3.2F, 5.8F, 3.4F);
            case "grand_illusioner" -> new Anatomy(7.4F, 5.1F, 7.2F, 8.5F, 6.8F, 2.6F, 5.2F, 2.8F);
            case "supreme_evoker" -> new Anatomy(8.2F, 5.6F, 7.8F, 8.4F, 7.0F, 3.1F, 5.6F, 3.1F);
            case "illager_mage" -> new Anatomy(7.6F, 5.2F, 7.5F, 8.1F, 6.9F, 2.7F, 5.4F, 2.9F);
            case "illager_chef" -> new Anatomy(9.3F, 6.3F, 7.8F, 7.7F, 7.3F, 3.4F, 5.9F, 3.5F);
            case "illager_pack" -> new Anatomy(8.6F, 5.9F, 7.4F, 8.0F, 7.2F, 3.2F, 5.7F, 3.4F);
            case "illager_excavator" -> new Anatomy(8.9F, 6.2F, 7.6F, 7.8F, 7.2F, 3.5F, 5.8F, 3.5F);
            case "bouldering_zombie" -> new Anatomy(9.1F, 6.2F, 7.8F, 7.8F, 7.4F, 3.5F, 5.9F, 3.5F);
            case "frozen_zombie" -> new Anatomy(9.2F, 6.4F, 7.6F, 8.0F, 7.4F, 3.5F, 6.0F, 3.6F);
            case "jungle_zombie" -> new Anatomy(7.8F, 5.2F, 7.3F, 8.3F, 7.0F, 2.9F, 5.5F, 3.0F);
            case "drowned_caster" -> new Anatomy(7.0F, 5.1F, 7.1F, 8.6F, 7.3F, 2.7F, 5.2F, 2.9F);
            case "ice_wraith", "tower_wraith" -> new Anatomy(7.7F, 4.9F, 7.0F, 8.2F, 6.6F, 3.2F, 5.6F, 2.7F);
            case "corrupted_witch", "viler_witch" -> new Anatomy(8.5F, 5.9F, 7.4F, 8.3F, 7.0F, 3.0F, 5.6F, 3.1F);
            case "sculker_hunter" -> new Anatomy(7.0F, 5.4F, 7.1F, 8.4F, 7.2F, 2.8F, 5.2F, 2.8F);
            case "sculker_scavenger" -> new Anatomy(8.1F, 6.4F, 7.5F, 7.7F, 7.8F, 3.2F, 5.6F, 3.2F);
            case "sculker_stalker" -> new Anatomy(6.7F, 5.1F, 6.9F, 8.7F, 7.6F, 2.5F, 5.1F, 2.7F);
            case "sculker_trapper" -> new Anatomy(7.7F, 6.2F, 7.3F, 8.2F, 7.7F, 3.1F, 5.5F, 3.0F);
            case "sifter_nester" -> new Anatomy(9.2F, 6.6F, 7.2F, 7.5F, 7.9F, 3.4F, 5.9F, 3.5F);
            case "sifter_sentinel" -> new Anatomy(7.5F, 5.7F, 7.1F, 8.3F, 7.2F, 2.8F, 5.4F, 3.0F);
            case "hurler", "lobber_zombie" -> new Anatomy(8.8F, 6.1F, 7.8F, 7.9F, 7.3F, 3.4F, 5.8F, 3.4F);
            case "mucked" -> new Anatomy(9.4F, 6.7F, 7.6F, 7.8F, 7.7F, 3.5F, 6.0F, 3.6F);
            case "melon_golem" -> new Anatomy(8.2F, 6.2F, 8.8F, 7.8F, 7.8F, 3.1F, 5.4F, 3.1F);
            // Every tag that is in no family set reaches this table. An unknown tag therefore
            // fails here with its name rather than being drawn with default sizes.
            default -> throw new IllegalArgumentException("Missing authored humanoid proportions: " + s);
        };
    }

    /** The common biped armature used by every humanoid. */
    private static void person(PartDefinition r, int cloth, int skin, boolean hood, boolean nose, String s) {
        // Builds the shared biped from the shape's Anatomy: a body at y 9, a head pivot at (0, 1,
        // -0.7), a neck, and two legs and two arms. Index 0 is the limb at negative x, index 1 the
        // one at positive x. cloth tiles the body, limbs and hood pieces; skin tiles the head,
        // neck and wrists. Later code finds these bones by the names body, head, arm_0, arm_1,
        // leg_0 and leg_1, so renaming them would break every later lookup.
        Anatomy a = anatomy(s);
        // The body is always 10 tall from y 9, ending at y 19 where the legs start, so only torso
        // width and depth vary per shape.
        box(r, "body", cloth, 0, 9, 0, a.torso, 10, a.depth);
        // The head pivot is kept in h so the nose and hood hang from it. headwear later converts
        // root coordinates by this same (0, 1, -0.7) offset.
        PartDefinition h = box(r, "head", skin, 0, 1, -0.7F, a.skull, a.crown, a.faceDepth);
        box(r, "neck", skin, 0, 8, 0, 3.4F, 2, 3.4F);
        // Only long-nosed shapes get this. The 2.2-deep box centred at z -3.7 spans -4.8 to -2.6,
        // so it straddles the front face of every authored face depth, which ranges from 6.4 to
        // 7.9.
        if (nose) box(h, "nose", skin, 0, 3, -3.7F, 1.5F, 3, 2.2F);
        for (int i = 0; i < 2; i++) {
            // Legs start at y 19 and are 11 tall, ending at y 30, the humanoid foot that build
            // scales by. They sit at x ±2 whatever the leg width.
            PartDefinition leg = box(r, "leg_" + i, cloth, i == 0 ? -2 : 2, 19, 0, a.leg, 11, 3.4F);
            // Arms hang from y 9 at ±shoulder and are 10.2 long. For example, piglin_brute's
            // shoulder of 6.2 puts arm_1 at x 6.2.
            PartDefinition arm = box(r, "arm_" + i, cloth, i == 0 ? -a.shoulder : a.shoulder, 9, 0, a.arm, 10.2F, 3.4F);
            // The wrist spans 9.1 to 11.7 below the shoulder, overlapping the arm's last 1.1 and
            // extending 1.5 past it in the skin tile.
            box(arm, "wrist_" + i, skin, 0, 9.1F, -0.15F, 2.7F, 2.6F, 3.2F);
            // Skin tiles 1, 2 and 12 skip boots and sleeve edges. In humanoid those are the ender,
            // wither, bone and melon skins, so only figures with skin 3 or 14 get them.
            if (skin != 1 && skin != 2 && skin != 12) {
                // The boot runs from 8.5 to 11 on the leg, ending flush with its sole. Its 4.5
                // depth, centred 0.55 forward, sticks out in front as a toe.
                box(leg, "boot_" + i, 1, 0, 8.5F, -0.55F, 3.4F, 2.5F, 4.5F);
                box(arm, "sleeve_edge_" + i, cloth, 0, 7.8F, 0, 3.05F, 1.1F, 3.65F);
            }
        }
        // The flag comes from humanoid. The hood cap goes on the head, and the mantle and two coat
        // flaps go on the root. drownedCaster later swaps this hood bone for its own.
        if (hood) {
            box(h, "hood", cloth, 0, -1.1F, 0.6F, 8.6F, 1.6F, 8.2F);
            box(r, "mantle", cloth, 0, 8.3F, 1.2F, 9.6F, 2.2F, 5.7F);
            box(r, "coat_l", cloth, -2.2F, 16, 0.8F, 3.7F, 5.5F, 5.7F);
            box(r, "coat_r", cloth, 2.2F, 16, 0.8F, 3.7F, 5.5F, 5.7F);
        }
    }

    /**
     * Shape tags are grouped by family. build sizes and dispatches by testing these sets in the
     * same order. A tag in none of them is treated as a humanoid and must then have an entry in
     * anatomy.
     */
    private static final Set<String> CUBES = Set.of("redstone_cube","pink_slime","copper_cube","moss_cube","sculk_cube","witch_slime","aquatic_slime");
    private static final Set<String> PLANTS = Set.of("anemone","quill_vine","kelp","vine","bloombud","roamroot","sprout","coral_controller","ancient_whisperer","jungle_abomination","moss_monstrosity");
    private static final Set<String> MACHINES = Set.of("cage","blaze_cage","cauldron","brazier","shield_generator","storm_generator","lava_launcher");
    private static final Set<String> QUADRUPEDS = Set.of("mushroom_cow","skeleton_wolf","warboar","pigmadillo","sporeback","dartback","beast","horned_sheep");
    private static final Set<String> CRAWLERS = Set.of("giant_spider","bone_spider","sifter_seedling","sifter_pollinator","fusefly","seeker");
    private static final Set<String> TITANS = Set.of("endersent","redstone_monstrosity","obsidian_monstrosity","copper_monstrosity","sculk_monstrosity","mushroom_monstrosity","tempest_golem","twisted_warden","furnace_golem","devourer","great_hog","unbreakable");
    private static final Set<String> FLOATING = Set.of("wildfire","guardian_boss","ender_heart","vengeful_heart","opus","monarch","harmonizer");

    /**
     * Fills root with the mesh for kind, throwing if the bestiary has no definition for it. The
     * family sets the model-space extent: foot is the y the shape stands on, top the y of its
     * highest part, and w and d its nominal width and depth in pixels. These turn the kind's
     * height and width in blocks (16 pixels each) into scale factors on a single canonical bone,
     * so every family builder can draw at fixed pixel sizes.
     */
    static void build(PartDefinition root, BestiaryKind kind) {
        var def = CanonicalBestiary.of(kind);
        if (def == null) throw new IllegalArgumentException("Missing native canonical mesh: " + kind);
        String s = def.shape();
        // Of these defaults only foot = 24 ever survives, for plants, machines, quadrupeds and
        // titans. Every family sets its own w, d and top, and the humanoid path replaces foot, top
        // and both horizontal scales.
        float w = 18, d = 16, foot = 24, top = -2;
        if (CUBES.contains(s)) {
            w = d = 16;
            foot = 22;
            // Each cube's top follows its tallest part: witch_slime's hat begins at y -1,
            // moss_cube's clumps reach about y 0, and the others peak at the shell's top at y 3.
            top = s.equals("witch_slime") ? -1 : s.equals("moss_cube") ? 0 : 3;
        } else if (PLANTS.contains(s)) {
            w = 16;
            d = 18;
            top = 0;
        } else if (MACHINES.contains(s)) {
            w = s.equals("lava_launcher") ? 20 : 16;
            d = 17;
            // Machine tops track their highest box: storm masts at y -3, cage roofs at 1, cauldron
            // and brazier contents at 3, the launcher barrel at 2, and the shield generator's coil
            // at 0. contains("cage") covers both cage and blaze_cage.
            top = s.equals("storm_generator") ? -3
                    : s.contains("cage") ? 1
                    : s.equals("cauldron") || s.equals("brazier") ? 3
                    : s.equals("lava_launcher") ? 2 : 0;
        } else if (QUADRUPEDS.contains(s)) {
            w = 14;
            d = 22;
            // horned_sheep's wool starts at y 6. mushroom_cow, sporeback and dartback carry back
            // growths from about y 1 to 2. The rest use 7, close to the head pivot at 7.3.
            top = s.equals("horned_sheep") ? 6 : s.equals("mushroom_cow") || s.equals("sporeback") || s.equals("dartback") ? 2 : 7;
        } else if (CRAWLERS.contains(s)) {
            w = 22;
            d = 22;
            // Crawlers stand on y 23 rather than 24: their toes end at 17.6 + 4.7 + 0.8 = 23.1
            // below the leg pivot.
            foot = 23;
            // seeker's wick starts at y 0 and sifter_seedling's back sprout at 4. fusefly uses 6
            // and the spiders and pollinator 9.
            top = s.equals("seeker") ? 0 : s.equals("sifter_seedling") ? 4 : s.equals("fusefly") ? 6 : 9;
        } else if (TITANS.contains(s)) {
            w = 28;
            d = 20;
            top = 0;
        } else if (FLOATING.contains(s)) {
            w = 22;
            d = 22;
            top = s.equals("wildfire") ? -1 : s.equals("monarch") || s.equals("harmonizer") ? 0 : 3;
            // Floating foot is the bottom of the lowest box: guardian_boss's tail at 11 + 4 = 15,
            // wildfire's core at 10 + 6 = 16, and the monarch and harmonizer arms at 6 + 14 = 20.
            // The hearts and opus keep 24, where their tendrils end (14 + 10).
            foot = s.equals("guardian_boss") ? 15 : s.equals("wildfire") ? 16 : s.equals("monarch") || s.equals("harmonizer") ? 20 : 24;
        }
        // A shape in no family set is a humanoid. The dispatch below reaches humanoid under
        // exactly this condition, because its final else follows the same seven tests.
        var humanoidShape = !CUBES.contains(s) && !PLANTS.contains(s) && !MACHINES.contains(s)
                && !QUADRUPEDS.contains(s) && !CRAWLERS.contains(s) && !TITANS.contains(s)
                && !FLOATING.contains(s);
        if (humanoidShape) {
            // Humanoids always span y -2 to 30, a 32-pixel range, whatever their anatomy, so all
            // of them share one vertical formula.
            foot = 30;
            top = -2;
        }
        // Maps the model span foot - top onto the kind's height in pixels. A humanoid 1.95 blocks
        // tall gives 1.95 * 16 / (30 - (-2)) = 0.975. A 1-block copper_cube gives 16 / (22 - 3) ≈
        // 0.842.
        float vertical = kind.height * 16 / (foot - top);
        // Humanoids scale uniformly; other shapes fit their width and depth
        // to the kind's footprint independently of the vertical scale.
        float horizontal = humanoidShape ? vertical : kind.width * 16 / w;
        // For a titan 1.4 blocks wide, horizontal is 1.4 * 16 / 28 = 0.8 and length is 1.4 * 16 /
        // 20 = 1.12. Width and depth therefore scale separately, but both come from kind.width.
        float length = humanoidShape ? vertical : kind.width * 16 / d;
        // Offsetting the bone by 24 - foot * vertical puts the scaled foot line on y 24. With foot
        // 30 and a scale of 0.975 the bone sits at -5.25, and 30 * 0.975 - 5.25 = 24. The scale on
        // this bone applies to every part built under it.
        PartDefinition n = root.addOrReplaceChild("canonical", CubeListBuilder.create(),
                new PartPose(0, 24 - foot * vertical, 0, 0, 0, 0, horizontal, vertical, length));
        // Placeholder head bone; shapes that model a head replace it.
        n.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        // The sets are tested in the same order as the sizing above, so each shape is drawn by the
        // family whose proportions it was scaled with.
        if (CUBES.contains(s)) cube(n, s);
        else if (PLANTS.contains(s)) plant(n, s);
        else if (MACHINES.contains(s)) machine(n, s);
        else if (QUADRUPEDS.contains(s)) quadruped(n, s);
        else if (CRAWLERS.contains(s)) crawler(n, s);
        else if (TITANS.contains(s)) titan(n, s);
        else if (FLOATING.contains(s)) floating(n, s);
        else humanoid(n, s, kind);
    }

    // In Minecraft, -Z is the entity front.
    private static void cube(PartDefinition r, String s) {
        // Picks the tile for each cube variant. redstone_cube's shell is drawn with tile 7 instead
        // of its t of 11, while aquatic_slime and witch_slime fall through to 5.
        int t = s.equals("copper_cube") ? 15 : s.equals("redstone_cube") ? 11
                : s.equals("sculk_cube") ? 4 : s.equals("moss_cube") ? 8
                : s.equals("pink_slime") ? 0 : 5;
        boolean redstone = s.equals("redstone_cube");
        // The shell is the head: 13.6 square and 18.7 tall, from y 3 to 21.7, with its front face
        // at z -6.8. box adds default eyes and brows 0.15 in front of that face.
        PartDefinition head = box(r, "head", redstone ? 7 : t, 0, 3, 0, 13.6F, 18.7F, 13.6F);
        if (redstone) {
            // A dark socket recessed into the shell with the glowing core set in it.
            box(head, "redstone_socket", 1, 0, 7, -6.96F, 5.2F, 6.2F, 0.4F);
            box(head, "redstone_core", 11, 0, 8, -7.2F, 3.2F, 4.2F, 0.3F);
            for (int side : new int[]{-1, 1}) {
                box(head, "eye_socket_" + side, 1, 3 * side, 4.8F, -6.96F, 2.1F, 1.9F, 0.4F);
                // Reusing the names eye_l and eye_r replaces the default eyes that box put on this
                // head instead of adding a second pair.
                box(head, side < 0 ? "eye_l" : "eye_r", 11, 3 * side, 5.1F, -7.22F, 1.3F, 1.1F, 0.25F);
            }
        }
        if (s.equals("copper_cube") || s.equals("redstone_cube")) {
            for (int side : new int[]{-1, 1}) {
                // Copper and redstone cubes get vertical corner strips at x ±6.35 on the front,
                // and lower rims at z ±6.7 near the shell's bottom at y 17.8.
                box(head, "corner_front_" + side, 13, side * 6.35F, 0.7F, -6.65F, 0.7F, 17.2F, 0.6F);
                box(head, "lower_rim_" + side, redstone ? 13 : t, 0, 17.8F, side * 6.7F, 12.8F, 0.65F, 0.55F);
            }
        }
        // endsWith("_cube") picks the four *_cube tags and not the slimes. Seams go on the root at
        // x -5, 5, -5, 5 and y 7, 7, 17, 17 (from i / 2 * 10), at z -7.2, in front of the face.
        if (s.endsWith("_cube")) for (int i = 0; i < 4; i++)
            box(r, "seam_" + i, 1, i % 2 == 0 ? -5 : 5, 7 + i / 2 * 10, -7.2F, 1.5F, 2, 0.5F);
        // Three moss clumps step across x -4, 0 and 4. They rise from y 1 to 0.35 to -0.3, grow
        // slightly taller each step, and alternate slightly back and front.
        if (s.equals("moss_cube")) for (int i = 0; i < 3; i++)
            box(r, "moss_" + i, 8, -4 + i * 4, 1 - i * 0.65F, i % 2 == 0 ? 1.1F : -0.7F, 3.1F, 3.7F + i * 0.3F, 4.2F);
        if (s.equals("moss_cube")) {
            // Root sockets around larger eyes.
            for (int side : new int[]{-1, 1}) {
                box(head, "root_socket_" + side, 6, 3.05F * side, 4.85F, -6.86F, 3.1F, 2.55F, 0.45F);
                // Root sockets and larger tile-2 eyes at x ±3.05 replace the default eyes by
                // reusing their names.
                box(head, side < 0 ? "eye_l" : "eye_r", 2, 3.05F * side, 5.25F, -7.16F, 1.9F, 1.45F, 0.25F);
            }
        }
        if (s.equals("witch_slime")) {
            // The brim matches the full 16-pixel cube width. The hat starts at y -1, which is the
            // top that build gives witch_slime.
            box(r, "brim", 4, 0, 1, 0, 16, 2, 16);
            box(r, "hat", 4, 0, -1, 0, 8, 3, 8);
        }
        if (s.equals("aquatic_slime")) {
            box(r, "fin_l", 5, -8, 8, 0, 3, 3, 10);
            box(r, "fin_r", 5, 8, 8, 0, 3, 3, 10);
            // A small fish modelled inside the slime body.
            PartDefinition fish = r.addOrReplaceChild("fish_interior", CubeListBuilder.create(), PartPose.ZERO);
            box(fish, "fish_core", 14, 0, 12, 0, 6, 3, 2);
            // The tail is a separate bone pivoting at x -3, the back end of the 6-wide core (x -3
            // to 3). The snout sits at x 3.3 on the other end.
            PartDefinition tail = fish.addOrReplaceChild("fish_tail", CubeListBuilder.create(),
                    PartPose.offset(-3, 13.5F, 0));
            box(tail, "fish_tail_fin", 2, -1, -2, 0, 2, 4, 0.8F);
            box(fish, "fish_dorsal", 2, 0, 10.7F, 0, 2.5F, 1.3F, 0.5F);
            box(fish, "fish_snout", 14, 3.3F, 12.6F, 0, 0.8F, 1, 1.3F);
            // The fish lies side-on along X, so stripes, gills and eyes are mirrored across Z at
            // ±1.15 and ±1.35.
            for (int side : new int[]{-1, 1}) {
                box(fish, "fish_stripe_" + side, 2, 0, 13.3F, side * 1.15F, 4, 0.7F, 0.3F);
                box(fish, "fish_gill_" + side, 3, 1.5F, 12, side * 1.15F, 0.3F, 2, 0.3F);
                box(fish, "fish_eye_" + side, 1, 2, 12.4F, side * 1.35F, 0.55F, 0.55F, 0.25F);
            }
        }
        if (s.equals("pink_slime")) {
            // pink_slime only adds a core panel on the front of the body at z -7.1.
            box(r, "core", 1, 0, 12, -7.1F, 4, 4, 0.6F);
        }
    }

    /**
     * Builds plant shapes in three groups: narrow kelp and vine blades, small bud creatures
     * (bloombud, roamroot, sprout) and the larger plant monsters. The first two groups return
     * early. Stems bottom out near y 24, the default plant foot, and start at y 0 or below it,
     * matching the plant top of 0.
     */
    private static void plant(PartDefinition r, String s) {
        if (s.equals("kelp") || s.equals("vine")) { // narrow vertical kelp/vine blades
            // Kelp uses tile 8 throughout. Vine gets a thicker 2.5 stem in tile 6. The stem runs
            // the full 24 from y 0, which is why build gives plants a top of 0.
            int t = 8; boolean kelp = s.equals("kelp");
            box(r, "stem", kelp ? t : 6, 0, 0, 0, kelp ? 1.5F : 2.5F, 24, kelp ? 1.5F : 2.5F);
            for (int i = 0; i < 5; i++) {
                // Five leaves alternate sides, even i on the left, at y 2, 6, 10, 14 and 18.
                float side = i % 2 == 0 ? -1 : 1, y = 2 + i * 4;
                if (kelp) {
                    box(r, "leaf_" + i, t, side * 3, y, 0, 5.2F, 5.3F, 1.1F);
                    box(r, "leaf_tip_" + i, t, side * 5.1F, y - 1.4F, 0.2F, 1.3F, 5.3F, 0.8F);
                    box(r, "leaf_rib_" + i, 8, side * 2.7F, y + 2.1F, -0.7F, 4.2F, 0.65F, 0.4F);
                } else {
                    box(r, "leaf_" + i, t, side * 3.8F, y, 0, 6.2F, 1.2F, 4.2F);
                    box(r, "leaf_tip_" + i, t, side * 6.6F, y + 0.3F, 0, 1.7F, 0.8F, 2.4F);
                    // Vine leaves lie flat, and an upright and a hook form a curl behind each leaf
                    // tip at z 2.3.
                    box(r, "curl_upright_" + i, 6, side * 6.5F, y - 2.7F, 2.3F, 0.65F, 3.2F, 0.65F);
                    box(r, "curl_hook_" + i, 6, side * 5.7F, y - 2.7F, 2.3F, 2.2F, 0.65F, 0.65F);
                }
            }
            // A 7-wide base from y 22 to 24 ends the blade on the ground line.
            box(r, "root_base", t, 0, 22, 0, 7, 2, 7);
            return;
        }
        if (s.equals("bloombud") || s.equals("roamroot") || s.equals("sprout")) {
            // A stem from y 12 to 24 carries a head from 6 to 13, which also receives box's
            // default eyes and brows.
            box(r, "stem", 8, 0, 12, 0, 3, 12, 3); box(r, "head", 8, 0, 6, 0, 8, 7, 7);
            for (int i = 0; i < 4; i++) {
                int side = i % 2 == 0 ? -1 : 1;
                // Leaves pair up by i / 2: i = 0 and 1 at y 10, i = 2 and 3 at y 16, on alternate
                // sides.
                box(r, "leaf_" + i, 8, side * 3.8F, 10 + i / 2 * 6, 0, 5.8F, 1.3F, 4.7F);
                box(r, "leaf_point_" + i, 8, side * 6.5F, 10.3F + i / 2 * 6, 0, 1.8F, 0.8F, 2.3F);
            }
            // Four petals sit at the head's corners, at x ±3 and z -2.5 or 2.5.
            if (s.equals("bloombud")) for (int i = 0; i < 4; i++)
                box(r, "petal_" + i, 12, i % 2 == 0 ? -3 : 3, 3, i / 2 * 5 - 2.5F, 4, 4, 4);
            else if (s.equals("roamroot")) {
                // Roamroot gets a mouth on the head front and four walking roots spaced 2.7 apart
                // from x -4, alternating z ±2, along the ground at y 22.
                box(r, "mouth", 4, 0, 9, -3.6F, 6, 2, 0.5F);
                for (int i = 0; i < 4; i++) {
                    box(r, "root_" + i, 6, -4 + i * 2.7F, 22, i % 2 == 0 ? -2 : 2, 2, 2, 7);
                }
            } else for (int i = 0; i < 3; i++)
                box(r, "bud_" + i, 5, -3 + i * 3, 3, 0, 2, 4, 2);
            return;
        }
        // larger plant creatures
        int t = s.contains("coral") ? 5 : (s.equals("anemone") ? 5 : 8);
        box(r, "stem", s.equals("anemone") ? 5 : 6, 0, 10, 0, 4, 13, 4);
        // The head is kept in h so crowns, caps and tentacles attach to it.
        PartDefinition h = box(r, "head", t, 0, 4, 0, 9, 8, 8);
        for (int i = 0; i < 4; i++) { // basal roots
            float side = i % 2 == 0 ? -1 : 1;
            // Roots splay to x ±3.8 at z -3.5 or 3.5, each with a toe further out at ±6.2 reaching
            // down to y 23.6.
            box(r, "root_" + i, s.equals("anemone") ? 5 : 6, side * 3.8F, 21, i / 2 * 7 - 3.5F, 6.4F, 2.5F, 3.6F);
            box(r, "root_toe_" + i, s.equals("anemone") ? 5 : 6, side * 6.2F, 22.2F, i / 2 * 7 - 3.8F, 2.8F, 1.4F, 2.5F);
        }
        for (int i = 0; i < 4; i++) { // fronds around the head
            int side = i % 2 == 0 ? -1 : 1;
            // Fronds pair by i / 2 at y 5 and 10 on alternate sides, each with a narrower point
            // beyond it.
            box(r, "frond_" + i, t, side * 4.8F, 5 + i / 2 * 5, 0, 5.8F, 1.2F, 8.7F);
            box(r, "frond_point_" + i, t, side * 6.6F, 5.3F + i / 2 * 5, -0.7F, 2.4F, 0.8F, 6);
        }
        if (s.equals("kelp") || s.equals("vine")) {
            box(r, "shoot", t, 0, 0, 0, 3, 20, 3);
            box(r, "leaf_high", t, 3, 1, 0, 6, 2, 5);
        } else if (s.equals("anemone")) {
            // A mouth and bright tentacle tips on the wreath.
            box(r, "oral_cup", 5, 0, 2, 0, 8.3F, 2.45F, 7.7F);
            for (int side : new int[]{-1, 1}) {
                // Tentacles are children of the head pivot. Each has a stalk, an outer arm and a
                // tile-2 tip, plus a forward fork with a bright rim.
                box(h, "tentacle_stalk_" + side, 5, side * 4.4F, -2.6F, 0.75F, 2.15F, 4.6F, 2.1F);
                box(h, "tentacle_outer_" + side, 5, side * 6.35F, -3.1F, 0.75F, 3.45F, 1.9F, 2.1F);
                box(h, "tentacle_tip_" + side, 2, side * 7.65F, -3.3F, 0.75F, 1.05F, 1.3F, 1.55F);
                box(h, "tentacle_fork_" + side, 5, side * 2.5F, -2, -3.5F, 1.6F, 3.7F, 3.35F);
                box(h, "tentacle_rim_" + side, 2, side * 2.5F, -2.4F, -4.8F, 1.35F, 1.4F, 1.3F);
            }
        } else if (s.equals("quill_vine")) {
            // Five quills stand from x -5 to 5 in 2.5 steps, y 0 to 7, toward the front.
            for (int i = 0; i < 5; i++)
                box(r, "quill_" + i, 2, -5 + i * 2.5F, 0, -2, 1, 7, 1);
        } else if (s.equals("bloombud") || s.equals("roamroot")) {
            box(r, "cup", s.equals("bloombud") ? 0 : 4, 0, 2, -3, 7, 5, 6);
        } else for (int i = 0; i < 2; i++)
            box(r, "arm_" + i, t, i == 0 ? -6 : 6, 10, 0, 4, 11, 4);
        if (s.equals("ancient_whisperer")) { // broad leafy crown
            // The crown and branches are children of the head, so they sit relative to its pivot
            // at y 4.
            box(h, "crown", 6, 0, -4, 0, 3, 5, 3);
            box(h, "branch_l", 6, -5, -2, 0, 8, 2, 3);
            box(h, "branch_r", 6, 5, -2, 0, 8, 2, 3);
        }
        if (s.equals("jungle_abomination")) {
            // A toothed jaw in front and a bough behind.
            box(r, "jaw", 6, 0, 11, -5, 8, 3, 4);
            // Four teeth at x -3, -1, 1 and 3 straddle the jaw's front face at z -7 and reach up
            // to y 9.
            for (int i = 0; i < 4; i++)
                box(r, "tooth_" + i, 2, -3 + i * 2, 9, -7, 1, 3, 1);
            box(r, "bough", 6, 0, 4, 4, 12, 13, 5);
        }
        if (s.equals("moss_monstrosity")) { // moss sheet shoulders and crest
            // Moss shoulders sit at x ±7, and a wide cap goes on the head.
            box(r, "shoulder_l", 8, -7, 6, 0, 6, 5, 7);
            box(r, "shoulder_r", 8, 7, 6, 0, 6, 5, 7);
            box(h, "cap", 8, 0, -3, 0, 13, 4, 11);
        }
    }

    /**
     * Builds machines around a shared base (y 20 to 24), a body (6 to 20), metal frame rails and a
     * small front panel named head, then lets each kind replace or add parts. Tile t is 1 for the
     * cauldron, 15 for brazier and blaze_cage, and 7 for the rest.
     */
    private static void machine(PartDefinition r, String s) {
        int t = s.equals("cauldron") ? 1 : s.equals("brazier") || s.equals("blaze_cage") ? 15 : 7;
        box(r, "base", t, 0, 20, 0, 15, 4, 15);
        box(r, "body", t, 0, 6, 0, 11.4F, 14, 11.4F);
        for (int side : new int[]{-1,1}) { // visible metal supports make machines read as constructed objects
            box(r, "frame_foot_" + side, 13, side * 5.8F, 18, 0, 2.2F, 3, 12);
            box(r, "frame_cap_" + side, t, side * 5.8F, 5.3F, 0, 1.7F, 1.2F, 12);
        }
        // The head is a 0.6-deep panel at z -6.1, in front of the body's face at -5.7, so box puts
        // its default eyes and brows on this panel. The shield generator's panel uses tile 5, the
        // others 11.
        box(r, "head", s.equals("shield_generator") ? 5 : 11, 0, 9, -6.1F, 5, 5, 0.6F);
        if (s.equals("cage") || s.equals("blaze_cage")) {
            // The body bone is replaced by its cleared copy, so the name stays in the tree but the
            // solid box no longer shows between the bars.
            r.addOrReplaceChild("body", r.getChild("body").clearRecursively()); // open bars instead of a box
            for (int i = 0; i < 4; i++) {
                // Bars at x -5, -1.7, 1.6 and 4.9 stand front and back at z ±6.5. They are 17 tall
                // from y 3 and reach the base at 20.
                box(r, "bar_" + i, 1, -5 + i * 3.3F, 3, -6.5F, 1, 17, 1);
            }
            for (int i = 0; i < 4; i++) {
                box(r, "rear_bar_" + i, 1, -5 + i * 3.3F, 3, 6.5F, 1, 17, 1);
            }
            box(r, "brace_l", t, -6.5F, 3, 0, 1.5F, 17, 13);
            box(r, "brace_r", t, 6.5F, 3, 0, 1.5F, 17, 13);
            box(r, "roof", t, 0, 1, 0, 15, 3, 15);
            // The captive inside is tile 0 for blaze_cage and 8 for the plain cage.
            box(r, "captive", s.equals("blaze_cage") ? 0 : 8, 0, 8, 0, 5, 9, 5);
        } else if (s.equals("cauldron") || s.equals("brazier")) {
            // The rim at y 4 to 7 overlaps the body top, and the contents at y 3 to 5 rise above
            // it, matching the top of 3 that build gives these shapes.
            box(r, "rim", t, 0, 4, 0, 16, 3, 16);
            box(r, "contents", s.equals("cauldron") ? 4 : 11, 0, 3, 0, 11, 2, 11);
            for (int i = 0; i < 2; i++)
                box(r, "handle_" + i, t, i == 0 ? -7.5F : 7.5F, 8, 0, 1.5F, 6, 6);
        } else if (s.equals("lava_launcher")) {
            // A wheeled cannon carriage instead of the base block.
            r.addOrReplaceChild("base", r.getChild("base").clearRecursively());
            // The chassis takes the cleared base's place at y 19 to 22. The 18-wide axle spans out
            // to both wheels at x ±8.5.
            box(r, "chassis", 7, 0, 19, 0, 10, 3, 10);
            box(r, "barrel", 1, 0, 2, -2, 9, 7, 15);
            box(r, "mouth", 11, 0, 3, -10, 6, 4, 1);
            box(r, "axle", 13, 0, 19, 0, 18, 2, 2);
            for (int side : new int[]{-1, 1}) {
                // Each wheel gets its own bone at (±8.5, 20.5), and all its boxes are centred on
                // that pivot. A rotation of the bone about X therefore keeps the wheel in place.
                PartDefinition wheel = r.addOrReplaceChild("wheel_" + side, CubeListBuilder.create(),
                        PartPose.offset(side * 8.5F, 20.5F, 0));
                // Wheels are built in the Y/Z rolling plane around their pivot.
                box(wheel, "wheel_square_" + side, 13, 0, -2.9F, 0, 2.5F, 5.8F, 5.8F);
                // A 5.8 square plus a tall 3-by-7 and a wide 7-by-3 box overlap into an
                // eight-sided outline 7 across. The hub sits 1.75 outward on each side.
                box(wheel, "wheel_vertical_" + side, 13, 0, -3.5F, 0, 2.5F, 7, 3);
                box(wheel, "wheel_horizontal_" + side, 13, 0, -1.5F, 0, 2.5F, 3, 7);
                box(wheel, "wheel_hub_" + side, 15, side * 1.75F, -1.5F, 0, 1, 3, 3);
            }
        } else {
            // generators: storm and shield machines
            box(r, "coil", 15, 0, 0, 0, 7, 7, 7);
            // Three fins at x -6, 0 and 6 run from y 4 to 16, set slightly back at z 1.
            for (int i = 0; i < 3; i++)
                box(r, "fin_" + i, 5, -6 + i * 6, 4, 1, 2, 12, 8);
            if (s.equals("storm_generator")) {
                // Storm generators add two masts from y -3, which is the storm top in build,
                // joined by a fork bar.
                box(r, "mast_l", 13, -5, -3, 0, 1.5F, 10, 2);
                box(r, "mast_r", 13, 5, -3, 0, 1.5F, 10, 2);
                box(r, "fork_top", 5, 0, -3, 0, 12, 1, 2);
            }
        }
    }

    /**
     * Builds four-legged shapes: a body 16 long centred at z 1, a head pivot at (0, 7.3, -8) with
     * a muzzle, and four legs, each with a hock and a paw. The tile is 3 for horned_sheep, 2 for
     * skeleton_wolf, 12 for mushroom_cow, 8 for sporeback and 14 for the rest.
     */
    private static void quadruped(PartDefinition r, String s) {
        int t = s.equals("horned_sheep") ? 3 : s.equals("skeleton_wolf") ? 2 : s.equals("mushroom_cow") ? 12 : s.equals("sporeback") ? 8 : 14;
        box(r, "body", t, 0, 9, 1, 10.4F, 7.6F, 16);
        PartDefinition h = box(r, "head", t, 0, 7.3F, -8, 7.4F, 7.6F, 7.4F);
        // The muzzle matches the bone or wool tile for skeleton_wolf and horned_sheep and uses 14
        // otherwise.
        box(h, "muzzle", s.equals("skeleton_wolf") ? 2 : (s.equals("horned_sheep") ? 3 : 14), 0, 4.1F, -3, 6, 3, 3);
        for (int i = 0; i < 4; i++) {
            // Legs alternate left and right by i % 2, front at z -5 for i < 2 and back at z 7
            // otherwise. Each is 7.4 tall from y 16.6.
            PartDefinition leg = box(r, "leg_" + i, t, i % 2 == 0 ? -4 : 4, 16.6F, i < 2 ? -5 : 7, 2.8F, 7.4F, 3.5F);
            box(leg, "hock_" + i, t, 0, 3.8F, 0.3F, 3.2F, 1.6F, 3.8F); // a distinct lower leg segment
            // The paw's bottom lands at 16.6 + 6.3 + 1.1 = 24, on the quadruped foot line.
            box(leg, "paw_" + i, s.equals("skeleton_wolf") ? 2 : 1, 0, 6.3F, -0.35F, 3.4F, 1.1F, 4.4F);
        }
        if (s.equals("horned_sheep")) {
            // The wool box, 12 by 11 by 17, encloses the 10.4 by 7.6 by 16 body. Its top at y 6 is
            // the horned_sheep top in build.
            box(r, "wool", 2, 0, 6, 1, 12, 11, 17);
            for (int side : new int[]{-1,1}) {
                box(h, "horn_" + side, 1, side * 4, -1, 0, 3, 3, 5);
                box(h, "curl_" + side, 1, side * 5, 1, 2, 2, 4, 2);
            }
        } else if (s.equals("mushroom_cow")) for (int i=0;i<3;i++) {
                // Three stalks, each with a tile-12 cap, stand on the back at z -3, 1 and 5.
                box(r,"stalk_"+i,2,0,4,i*4-3,1.5F,6,1.5F); box(r,"cap_"+i,12,0,2,i*4-3,6,2,6);
        } else if (s.equals("skeleton_wolf")) {
            // The body is cleared and rebuilt as a spine with four ribs at z -5, -1, 3 and 7, plus
            // a tail behind.
            r.addOrReplaceChild("body", r.getChild("body").clearRecursively());
            box(r, "spine", 2, 0, 9, 1, 2, 2, 16);
            for (int i = 0; i < 4; i++)
                box(r, "rib_" + i, 2, 0, 11, -5 + i * 4, 9, 5, 1);
            box(h, "ear_l", 2, -2, -3, 0, 2, 4, 2); box(h, "ear_r", 2, 2, -3, 0, 2, 4, 2);
            box(r, "tail", 2, 0, 8, 10, 2, 2, 8);
        } else if (s.equals("sporeback") || s.equals("dartback")) {
            for (int i = 0; i < 4; i++)
                box(r, "back_" + i, s.equals("sporeback") ? 8 : 2, -3 + i * 2, 2, 3, 2, 8, s.equals("sporeback") ? 4 : 1);
            if (s.equals("sporeback")) box(r, "spore_cap", 12, 0, 1, 3, 12, 2, 9);
        } else {
            // The remaining quadrupeds, warboar, pigmadillo and beast, get tusks. pigmadillo adds
            // a shell over the body.
            box(h, "tusk_l", 2, -3, 3, -3, 1.5F, 4, 2); box(h, "tusk_r", 2, 3, 3, -3, 1.5F, 4, 2);
            if (s.equals("pigmadillo")) box(r, "shell", 7, 0, 5, 2, 13, 9, 17);
        }
        if (s.equals("warboar")) {
            // A brow plate and two harness straps with buckles.
            box(h, "brow_plate", 13, 0, -0.65F, -0.65F, 8, 1.65F, 6.8F);
            // Two straps at z -3 and 6, each a top band with side pieces at x ±5.3 and clasps at
            // ±6. z goes into the names so every strap part gets its own bone.
            for (int z : new int[]{-3, 6}) {
                box(r, "harness_top_" + z, 0, 0, 8.4F, z, 11.2F, 1.25F, 2);
                for (int side : new int[]{-1, 1}) {
                    box(r, "harness_side_" + z + "_" + side, 0, side * 5.3F, 9.5F, z, 1.25F, 6.6F, 2);
                    box(r, "harness_clasp_" + z + "_" + side, 15, side * 6, 10.7F, z, 1, 2.9F, 2.75F);
                }
            }
        }
    }

    /**
     * Builds low many-legged shapes: a body, a forward head, and eight legs for spiders or six
     * otherwise. Each leg is a thigh pivot with an offset shin and toe. The final else catches
     * sifter_seedling, the only crawler not named in an earlier branch.
     */
    private static void crawler(PartDefinition r, String s) {
        int t = s.equals("bone_spider") ? 2 : s.equals("fusefly") ? 5 : s.equals("seeker") ? 14 : 1;
        box(r, "body", t, 0, 9, 3, 10.7F, 9.2F, 12.8F);
        PartDefinition h = box(r, "head", t, 0, 10.4F, -6, 8.3F, 7.6F, 7.2F);
        int legs = s.contains("spider") ? 8 : 6;
        for (int i = 0; i < legs; i++) {
            float side = i % 2 == 0 ? -1 : 1;
            // Low, wide legs: thigh, an offset shin and a toe.
            PartDefinition leg = box(r, "leg_" + i, t, side * 8, 17.6F, i / 2 * (legs == 8 ? 4 : 6) - 5, 5.8F, 1.7F, 2.1F);
            // Shin and toe shift outward by side * 2.05 and side * 2.1 from the thigh pivot at x
            // ±8, so the legs spread away from the body.
            box(leg, "lower_leg_" + i, t, side * 2.05F, 1.3F, 0, 1.7F, 3.9F, 2.2F);
            box(leg, "toe_" + i, s.equals("bone_spider") ? 2 : 1, side * 2.1F, 4.7F, -0.3F, 2.1F, 0.8F, 2.8F);
        }
        // Fangs are children of the head, at x ±2 below its pivot.
        if (s.contains("spider")) for (int i = 0; i < 2; i++) box(h, "fang_" + i, 2, i == 0 ? -2 : 2, 5, -3, 1.5F, 4, 2);
        else if (s.equals("fusefly")) {
            // fusefly's arms are flat wings 1 thick at x ±7, with a sac behind the body at z 8.
            box(r, "arm_0", 5, -7, 11, 0, 8, 1, 11); box(r, "arm_1", 5, 7, 11, 0, 8, 1, 11);
            box(r, "sac", 0, 0, 9, 8, 7, 8, 7);
        } else if (s.equals("sifter_pollinator")) box(h, "throat", 5, 0, 4, -2.6F, 7, 6, 3);
        else if (s.equals("seeker")) {
            // seeker carries a charge on its back, and its wick starts at y 0, the seeker top in
            // build.
            box(r, "charge", 1, 0, 4, 3, 8, 6, 8);
            box(r, "wick", 2, 0, 0, 4, 1, 4, 1);
        } else {
            box(h, "jaw", 2, 0, 5, -2.6F, 6, 2, 3); box(r, "back_sprout", 8, 0, 4, 4, 3, 7, 3);
        }
    }

    /**
     * Builds large bipeds on a shared frame: a 15.5-wide body from y 7, a head pivot at (0, 1.2,
     * -1), short legs from 18 to 24, and long arms from 7 to 22 at x ±10. Titans other than
     * endersent add wrist, knuckle and toe details, then each kind rebuilds or adds parts. The
     * piglin titans finish in titanIdentity. Re-boxing a name replaces that bone and every child
     * already under it.
     */
    private static void titan(PartDefinition r, String s) {
        // endersent and obsidian shapes use tile 1, copper 15, mushroom 12, twisted_warden and
        // sculk_monstrosity 4, the hog, devourer and unbreakable 14, and the rest 7.
        int t = s.equals("endersent") || s.contains("obsidian") ? 1 : s.contains("copper") ? 15 : (s.contains("mushroom") ? 12 : ((s.equals("twisted_warden") || s.equals("sculk_monstrosity")) ? 4 : (s.contains("hog") || s.equals("devourer") || s.equals("unbreakable") ? 14 : 7)));
        box(r, "body", t, 0, 7, 0, 15.5F, 10.8F, 10.5F);
        PartDefinition h = box(r, "head", t, 0, 1.2F, -1, 10.4F, 7.8F, 8.6F);
        box(r, "leg_0", t, -5, 18, 0, 6, 6, 7); box(r, "leg_1", t, 5, 18, 0, 6, 6, 7);
        box(r, "arm_0", t, -10, 7, 0, 6, 15, 7); box(r, "arm_1", t, 10, 7, 0, 6, 15, 7);
        if (!s.equals("endersent")) for (int i=0;i<2;i++) {
            // Organic titans get a flesh-coloured wrist instead of a metal joint.
            PartDefinition a = r.getChild("arm_" + i);
            boolean bareFist = s.equals("great_hog") || s.equals("devourer")
                    || s.equals("unbreakable") || s.equals("mushroom_monstrosity");
            // bareFist kinds take the body tile for the wrist, and the others a tile-13 joint. The
            // wrist spans 10.5 to 11.6 down the 15-long arm.
            box(a, "wrist_joint_" + i, bareFist ? t : 13, 0, 10.5F, -0.1F, 6.3F, 1.1F, 7.3F);
            box(a, "knuckle_plate_" + i, t, 0, 12.5F, -3.55F, 5.3F, 2.2F, 0.55F);
            // The toe cap spans 4.6 to 6.0 below the leg pivot at 18, ending on y 24.
            box(r.getChild("leg_" + i), "toe_cap_" + i, t, 0, 4.6F, -0.65F, 6.3F, 1.4F, 8.2F);
        }
        if (s.equals("endersent")) {
            // These eyes replace the defaults by name and sit just in front of the head face at
            // -4.3.
            box(h, "eye_l", 5, -2.2F, 2.5F, -4.5F, 1.25F, 1.05F, 0.25F);
            box(h, "eye_r", 5, 2.2F, 2.5F, -4.5F, 1.25F, 1.05F, 0.25F);
            for (int i=0;i<2;i++) {
                // Slimmer arms ending in a knuckle block and three fingers.
                PartDefinition a = box(r,"arm_"+i,1,i==0?-10:10,7,0,5.2F,13.7F,6.2F);
                box(a, "knuckle_"+i, 1, 0, 12.5F, -0.4F, 6, 4.5F, 7);
                // Three fingers at x -1.8, 0 and 1.8 hang from y 15, inside the knuckle block's
                // span of 12.5 to 17.
                for (int n=0;n<3;n++) box(a, "finger_" + i + "_" + n, 1,
                        -1.8F + n * 1.8F, 15, -3.5F, 1.1F, 1.9F, 1.4F);
            }
            // A dark recess with a bright mark sits on the chest front, the mark 0.4 further
            // forward.
            box(r,"ender_recess",1,0,9.5F,-5.4F,6,5,0.6F);
            box(r,"ender_mark",5,0,10,-5.8F,4.2F,3.4F,0.35F);
        } else if (s.equals("twisted_warden")) {
            box(h, "antenna_l", 5, -5, 0, 0, 3, 5, 3);
            box(h, "antenna_r", 5, 5, 0, 0, 3, 5, 3);
            // A hollow torso framing an open maw.
            r.addOrReplaceChild("body", r.getChild("body").clearRecursively());
            // With the body cleared, a back shell, two sides, a chest top and a waist frame leave
            // the front open. mouth_depth at z 0.2 forms the dark back wall.
            box(r, "back_shell", t, 0, 7, 3, 15, 11, 5);
            box(r, "side_l", t, -6.2F, 7, -1, 3, 11, 8);
            box(r, "side_r", t, 6.2F, 7, -1, 3, 11, 8);
            box(r,"chest_top",t,0,7,-1,15,2,8); box(r,"waist",t,0,16,-1,15,2,8);
            box(r, "mouth_depth", 1, 0, 9, 0.2F, 10, 7, 0.6F);
            // The jaws are pivots so the teeth follow them. Upper teeth hang below the upper jaw
            // (y 10 to 12 in root terms). Lower teeth rise above the lower jaw (13.7 to 15.7).
            // There are five of each at x -4 to 4.
            PartDefinition ju = box(r,"jaw_upper",t,0,8,-4.7F,11,2,4);
            PartDefinition jl = box(r,"jaw_lower",t,0,15.5F,-4.7F,11,2,4);
            for (int i = 0; i < 5; i++) {
                box(ju,"upper_tooth_" + i,2,-4 + i * 2,2,-1.1F,1.1F,2,1.5F);
                box(jl,"lower_tooth_" + i,2,-4 + i * 2,-1.8F,-1.1F,1.1F,2,1.5F);
            }
        } else if (s.equals("redstone_monstrosity")) {
            r.addOrReplaceChild("body", r.getChild("body").clearRecursively());
            // The cleared body is rebuilt from a back block and two chest halves at x ±5.25, with
            // a collar between them.
            box(r,"body_back",7,0,7,2.6F,15,11,5.8F); box(r,"chest_left",7,-5.25F,7,-2.5F,4.5F,8,6); box(r,"chest_right",7,5.25F,7,-2.5F,4.5F,8,6);
            box(r, "chest_collar", 13, 0, 7, -2.5F, 6, 1.5F, 6);
            box(r, "waist_plate", 7, 0, 15.6F, -1, 15, 2.4F, 9);
            box(r, "core_recess", 1, 0, 8.7F, -4.9F, 6, 6.4F, 0.5F);
            box(r, "core", 11, 0, 10, -5.3F, 4.2F, 4.2F, 0.45F);
            box(r,"shoulder_l",7,-10,5,0,7,4,10); box(r,"shoulder_r",7,10,5,0,7,4,10);
            for (int i = 0; i < 2; i++) {
                PartDefinition a = r.getChild("arm_" + i), l = r.getChild("leg_" + i);
                // Elbow and knee joints go on the frame's arms and legs, which keep their wrist
                // and toe details.
                box(a, "elbow_joint_" + (i == 0 ? "l" : "r"), 13, 0, 8, -0.1F, 6.2F, 1.5F, 7.2F);
                box(l, "knee_joint_" + (i == 0 ? "l" : "r"), 13, 0, 2, -0.1F, 6.1F, 1.1F, 7.1F);
            }
            for (int side : new int[]{-1,1}) {
                // Brows and glowing eyes set in dark sockets.
                box(h,"brow_" + (side < 0 ? "l" : "r"),7,side*2.7F,1.3F,-4.8F,4.3F,1.4F,0.9F);
                box(h, "eye_socket_" + side, 1, side * 2.6F, 2.9F, -4.85F, 3.2F, 1.7F, 0.35F);
                box(h,"eye_" + (side < 0 ? "l" : "r"),11,side*2.6F,3.25F,-5.08F,2.3F,0.8F,0.25F);
            }
            box(h, "mouth_recess", 1, 0, 5.8F, -4.65F, 5, 1.1F, 0.4F);
        } else if (s.equals("sculk_monstrosity")) {
            box(r, "core_frame", 1, 0, 10, -5.6F, 9, 7, 1);
            box(r, "core", 5, 0, 11, -6.2F, 6, 5, 0.6F);
            box(r, "shoulder_l", t, -10, 5, 0, 7, 4, 10);
            box(r, "shoulder_r", t, 10, 5, 0, 7, 4, 10);
            for (int i = 0; i < 3; i++) {
                // Staggered growths along the back and a crest on the head.
                box(r, "back_growth_" + i, t, -5 + i * 5, 4 - i % 2 * 2, 6, 4, 7 + i % 2, 4);
                box(h, "crest_" + i, 5, -3 + i * 3, -0.8F, 1, 1.5F, 2.5F, 2);
            }
        } else if (s.equals("furnace_golem")) {
            // A furnace door, glowing vent and chimney.
            box(r, "door", 1, 0, 9, -5.6F, 8, 7, 1);
            // A glowing vent sits in front of the door, and a chimney rises from y 0 at the back.
            box(r, "vent", 11, 0, 11, -6.2F, 6, 4, 0.5F);
            box(r, "chimney", 7, 4, 0, 3, 4, 8, 4);
        } else if (s.equals("mushroom_monstrosity")) {
            // Re-boxing body, head and both arms in tile 2 replaces the frame versions. This drops
            // the wrist joints and knuckle plates already on the old arms. The legs are kept with
            // their toe caps.
            box(r, "body", 2, 0, 7, 0, 15.5F, 10.8F, 10.5F);
            // h is reassigned because the old head bone is no longer in the tree.
            h = box(r, "head", 2, 0, 1.2F, -1, 10.4F, 7.8F, 8.6F);
            box(r, "crown", 12, 0, 0, 0, 18, 3, 15);
            box(r, "cap_gills", 2, 0, 3.1F, 1, 15, 0.9F, 12);
            for (int side : new int[]{-1, 1}) {
                // Fungal plates sit on the chest front at x ±5.1. A fungal shoulder cap sits on
                // top of each new arm.
                box(r, "fungal_plate_" + side, 12, side*5.1F, 8.0F, -5.6F, 4.7F, 6.1F, 1.2F);
                PartDefinition a = box(r, "arm_" + (side < 0 ? 0 : 1), 2, side*10, 7, 0, 6, 15, 7);
                box(a, "fungal_shoulder_" + side, 12, 0, -1, 0, 7.2F, 3.5F, 8.5F);
                box(r.getChild("leg_" + (side < 0 ? 0 : 1)), "pale_ankle_" + side,
                        2, 0, 2, -0.2F, 6.1F, 2.2F, 7.3F);
            }
            box(r, "fungal_core_recess", 1, 0, 10, -5.6F, 4.6F, 5.2F, 0.55F);
            box(r, "fungal_core", 2, 0, 11, -5.95F, 2.8F, 3.2F, 0.3F);
        } else if (s.equals("tempest_golem")) {
            // Vanes stand behind the shoulders at z 4.
            box(r, "arm_vane_l", 5, -10, 4, 4, 6, 9, 2);
            box(r, "arm_vane_r", 5, 10, 4, 4, 6, 9, 2);
        } else if (s.contains("monstrosity")) {
            // Remaining monstrosities: a framed core and shoulder plates.
            box(r, "core_frame", 13, 0, 10, -5.6F, 8, 7, 1);
            // obsidian_monstrosity and copper_monstrosity reach this branch and get a tile-13 core
            // frame, a glowing core and shoulder plates.
            box(r, "core", 11, 0, 11, -6.2F, 6, 5, 0.6F);
            box(r, "shoulder_l", t, -10, 5, 0, 7, 4, 10);
            box(r, "shoulder_r", t, 10, 5, 0, 7, 4, 10);
        } else {
            // devourer, great_hog and unbreakable share a pig face: a snout, tusks, nostrils at z
            // -7.32 just ahead of the snout face at -7.2, and ears.
            box(h, "snout", 14, 0, 4.1F, -5.2F, 7, 3.3F, 4);
            for (int side : new int[]{-1, 1}) {
                box(h, "tusk_" + (side < 0 ? "l" : "r"), 2, side * 4, 3, -5.4F, 1.5F, 4.6F, 1.8F);
                box(h, "nostril_" + side, 1, side * 1.8F, 4.7F, -7.32F, 0.9F, 0.8F, 0.2F);
                box(h, "pig_ear_" + side, 14, side * 5.8F, 1, 0.7F, 2.6F, 3.2F, 2);
            }
            // The back pack is tile 11 for unbreakable and 8 for the other two.
            box(r, "pack", s.equals("unbreakable") ? 11 : 8, 0, 6, 6, 10, 9, 5);
            if (s.equals("great_hog")) {
                for (int i = 0; i < 3; i++)
                    box(h, "crown_" + i, 15, -4 + i * 4, -2, 0, 2, 4, 7);
                box(r, "belt", 13, 0, 15, -0.5F, 16, 2, 12);
            } else if (s.equals("devourer")) {
                box(r,"fungus_l",12,-6,3,4,7,3,7); box(r,"fungus_r",12,6,4,5,6,3,6);
            } else if (s.equals("unbreakable")) {
                box(r,"furnace_pack",13,0,7,7,12,11,6); box(r,"chimney_l",11,-4,0,7,3,9,3); box(r,"chimney_r",11,4,0,7,3,9,3);
            }
            // The kind-specific rebuilds run last so their replacements win over the shared brute
            // parts above.
            titanIdentity(r, s);
        }
    }

    /**
     * Gives each piglin titan its identifying pieces, often by re-boxing a frame part under the
     * same name, which discards that part's earlier children.
     */
    private static void titanIdentity(PartDefinition r, String s) {
        // Distinct features for the piglin titans that share the generic brute shell.
        if (s.equals("devourer")) {
            box(r, "devourer_belly", 14, 0, 9, -3.2F, 16.8F, 9.5F, 12.4F);
            // Re-boxing arm_0 wider (8 against 6) replaces the left arm along with its wrist joint
            // and knuckle plate. The right arm keeps them.
            PartDefinition heavy = box(r, "arm_0", 14, -10, 7, 0, 8, 15, 8);
            box(heavy, "fungal_forearm", 12, 0, 8, 0, 8.4F, 4.2F, 8.2F);
            for (int finger = 0; finger < 3; finger++)
                box(heavy, "heavy_finger_" + finger, 14, -2.3F + finger * 2.3F, 12.6F, -4.25F, 1.6F, 2.4F, 0.8F);
            box(r, "belly_fold", 14, 0, 16.9F, -8.8F, 11.5F, 1.4F, 1.3F);
        } else if (s.equals("great_hog")) {
            // A wider body (18 against 15.5) replaces the frame body. The cuirass at z -5.9 sits
            // just in front of the body's face at -5.7.
            box(r, "body", 14, 0, 7, 0, 18, 10.8F, 11.4F);
            box(r, "king_cuirass", 13, 0, 8, -5.9F, 13.5F, 6.5F, 1.2F);
            box(r, "king_collar", 15, 0, 7.2F, -5.7F, 13.5F, 0.9F, 1.5F);
            for (int side : new int[]{-1, 1}) {
                box(r, "king_pauldron_" + side, 13, side * 10, 5.5F, 0, 6.6F, 3.2F, 8.5F);
                box(r, "king_pauldron_trim_" + side, 15, side * 10, 5.2F, 0, 6.7F, 0.7F, 8.7F);
            }
        } else if (s.equals("unbreakable")) {
            box(r, "body", 13, 0, 7, 0, 17, 10.8F, 11.5F);
            for (int side : new int[]{-1, 1}) {
                box(r, "furnace_frame_" + side, 13, side * 5, 9, -6.2F, 1.5F, 6, 1.2F);
                box(r.getChild("arm_" + (side < 0 ? 0 : 1)), "furnace_bracer_" + side,
                        13, 0, 7, -3.9F, 6.4F, 5, 0.9F);
                // Reusing the names toe_cap_0 and toe_cap_1 replaces the earlier toe caps with
                // tile-13 ones of the same size.
                box(r.getChild("leg_" + (side < 0 ? 0 : 1)), "toe_cap_" + (side < 0 ? 0 : 1),
                        13, 0, 4.6F, -0.65F, 6.3F, 1.4F, 8.2F);
            }
            box(r, "furnace_lintel", 13, 0, 8.7F, -6.2F, 11, 1, 1.2F);
            box(r, "furnace_sill", 13, 0, 14.5F, -6.2F, 11, 1, 1.2F);
            box(r, "furnace_recess", 1, 0, 9.7F, -5.95F, 8.6F, 4.7F, 0.3F);
            // Three heat bars at x -2.8, 0 and 2.8 sit in the furnace recess.
            for (int i = 0; i < 3; i++)
                box(r, "furnace_grate_heat_" + i, 11, -2.8F + i * 2.8F, 10, -6.16F, 1.2F, 4, 0.3F);
        }
    }

    /**
     * Builds hovering shapes around a head box from y 3 plus each kind's hanging parts. The lowest
     * of those parts is the foot that build assigned, so anything drawn below it hangs below the
     * ground line.
     */
    private static void floating(PartDefinition r, String s) {
        // Ender shapes and opus use tile 1, guardian_boss 9, wildfire 15, and monarch and
        // harmonizer 3.
        int t = s.contains("ender") || s.equals("opus") ? 1 : (s.equals("guardian_boss") ? 9 : (s.equals("wildfire") ? 15 : (s.equals("monarch") || s.equals("harmonizer") ? 3 : 1)));
        // Wildfire's head is 7 tall rather than 11.6, leaving room for the core below.
        PartDefinition h = box(r, "head", t, 0, 3, 0, 13.4F, s.equals("wildfire") ? 7 : 11.6F, 11.4F);
        if (s.equals("guardian_boss")) {
            // Spines sit at x ±9 and y 6 and 12. The tail at y 11 to 15 gives guardian_boss its
            // foot of 15.
            for (int i = 0; i < 4; i++) box(r,"spine_"+i,2,i % 2 == 0 ? -9 : 9,6+i/2*6,0,4,2,3);
            box(r,"tail",9,0,11,9,3,4,9);
        } else if (s.equals("wildfire")) {
            // Face plate with two hot eye bars.
            box(h,"face_plate",13,0,2.3F,-6.3F,9,5,0.5F);
            // These eyes replace the default eyes by name and sit just ahead of the face plate.
            box(h,"eye_l",2,-3.08F,3.84F,-6.75F,1.6F,1.3F,0.25F);
            box(h,"eye_r",2,3.08F,3.84F,-6.75F,1.6F,1.3F,0.25F);
            // Crown band with three spikes.
            box(h,"crown_band",13,0,-1,0,15,2,13);
            // Spikes at x -5, 0 and 5 start at y -4 on the head pivot at 3, so root y -1,
            // wildfire's top.
            for (int i=0;i<3;i++) box(h,"crown_spike_"+i,15,-5+i*5,-4,0,2,4,10);
            box(r,"core",11,0,10,0,6,6,6);
            box(r,"core_cap",13,0,9.3F,0,7,1,7);
            // Four shields ring the core: the side ones at x ±9, the front and back ones at z ±9.
            // They are kept as pivots so rims and vents attach to them.
            PartDefinition shield0 = box(r,"shield_0",13,-9,6,0,2,10,12);
            PartDefinition shield1 = box(r,"shield_1",13,9,6,0,2,10,12);
            PartDefinition shield2 = box(r,"shield_2",13,0,12,-9,12,4,2);
            PartDefinition shield3 = box(r,"shield_3",13,0,12,9,12,4,2);
            // Each rim sits 0.3 down from its shield's top and 0.15 outward.
            box(shield0,"rim_left",15,-0.15F,0.3F,0,2.3F,0.8F,12.3F);
            box(shield1,"rim_right",15,0.15F,0.3F,0,2.3F,0.8F,12.3F);
            box(shield2,"rim_front",15,0,0.3F,-0.15F,12.3F,0.8F,2.3F);
            box(shield3,"rim_back",15,0,0.3F,0.15F,12.3F,0.8F,2.3F);
            // Heat vents on the two side shields.
            box(shield0, "heat_vent_left", 11, 0, 2, -6.2F, 1, 3, 0.35F);
            // The vents sit near the front ends (z -6.2) of the two side shields, which span z -6
            // to 6.
            box(shield1, "heat_vent_right", 11, 0, 2, -6.2F, 1, 3, 0.35F);
        } else if (s.equals("monarch") || s.equals("harmonizer")) {
            // The crest starts at y 0, matching the top of 0 for these shapes.
            box(r, "crest", 8, 0, 0, 0, 16, 3, 12);
            box(r, "arm_0", 5, -8, 6, 0, 3, 14, 9);
            box(r, "arm_1", 5, 8, 6, 0, 3, 14, 9);
            if (s.equals("monarch"))
                for (int i=0;i<3;i++) box(h,"crown_"+i,8,-5+i*5,-6.5F,0,2,6.5F,3);
            else {
                // The harmonizer's fork stands at the front (z -6.5), two tines at x ±8 joined at
                // y 11.
                box(r, "fork_l", 13, -8, -2, -6.5F, 1, 14, 2);
                box(r, "fork_r", 13, 8, -2, -6.5F, 1, 14, 2);
                box(r, "fork_base", 13, 0, 11, -6.5F, 17, 1, 2);
            }
        } else {
            // Four tendrils at x -6, -2, 2 and 6 hang from y 14 to 24, alternating front and back.
            for (int i=0;i<4;i++) box(r,"tendril_"+i,1,-6+i*4,14,i%2==0?-3:3,2,10,3);
            // The eye frame and eye sit on the root just ahead of the head face at z -5.7, the eye
            // 0.5 further forward.
            box(r,"eye_frame",1,0,6.3F,-6.05F,6.2F,4.4F,0.6F);
            box(r,"eye",5,0,7,-6.55F,5,3,0.3F);
            if (s.equals("vengeful_heart")) {
                box(h, "horn_l", 1, -7, -3, 0, 3, 7, 4);
                box(h, "horn_r", 1, 7, -3, 0, 3, 7, 4);
                box(r, "jaw", 1, 0, 13, -5, 10, 3, 4);
            }
            if (s.equals("opus")) { // ring frame
                // Opus gets a square ring in front at z -7, 18 wide, from y 0 to 18.
                box(r,"ring_top",1,0,0,-7,18,2,2);
                box(r,"ring_l",1,-8,2,-7,2,15,2);
                box(r,"ring_r",1,8,2,-7,2,15,2);
                box(r,"ring_bottom",1,0,16,-7,18,2,2);
            }
        }
    }

    /**
     * Places a prop under the right arm's default_hand bone. It takes root-space coordinates and
     * subtracts a fixed (5.5, 9) to make them arm-relative, so fire_rod at (6, 10) lands at (0.5,
     * 1) under the hand. The offset stays the same whatever the shape's own shoulder value.
     */
    private static PartDefinition held(PartDefinition rig, String name, int tile, float x, float y, float z,
                                       float w, float h, float d) {
        return box(defaultHand(rig), name, tile, x - 5.5F, y - 9, z, w, h, d);
    }

    /**
     * Adds a part to the head bone, converting root-space coordinates by person's head offset (0,
     * 1, -0.7). The pig snout at (0, 5, -5.1) lands at (0, 4, -4.4) on the head. A name that
     * matches the default eyes or brows replaces them.
     */
    private static PartDefinition headwear(PartDefinition rig, String name, int tile, float x, float y,
                                           float z, float w, float h, float d) {
        return box(rig.getChild("head"), name, tile, x, y - 1, z + 0.7F, w, h, d);
    }

    // Reuses the hand bone on the right arm, creating it on first use.
    private static PartDefinition defaultHand(PartDefinition rig) {
        // Finds the child named default_hand under arm_1, or adds an empty zero-pose one, so every
        // held prop shares one bone. addOrReplaceChild alone would wipe the props already hung
        // there, hence the lookup first. Anything that later re-boxes arm_1 discards this bone and
        // its props.
        PartDefinition arm = rig.getChild("arm_1");
        Optional<Map.Entry<String, PartDefinition>> existing = arm.getChildren().stream()
                .filter(e -> e.getKey().equals("default_hand"))
                .findFirst();
        if (existing.isPresent()) return existing.get().getValue();
        return arm.addOrReplaceChild("default_hand", CubeListBuilder.create(), PartPose.ZERO);
    }

    /**
     * Builds a four-part sword under its own bone at offset (0.5, -5, -1): an 11-long edge, a
     * guard at 11, a grip from 12 to 16 and a pommel at 15.5. The name prefixes every part, so
     * blade and variant_sword can coexist on one figure.
     */
    private static void sword(PartDefinition r, String name, int metal) {
        // The variant sword hangs from the arm itself; other blades go in the default hand.
        PartDefinition h = (name.equals("variant_sword") ? r.getChild("arm_1") : defaultHand(r))
                .addOrReplaceChild(name, CubeListBuilder.create(), PartPose.offset(0.5F, -5, -1));
        box(h,name+"_edge",metal,0,0,0,1.5F,11,0.7F);
        box(h,name+"_guard",metal,0,11,0,5,0.8F,2);
        box(h,name+"_grip",6,0,12,0,1,4,1);
        box(h,name+"_pommel",metal,0,15.5F,0,2,1,1.5F);
    }

    /**
     * Hangs one ranged weapon on the default hand under a ranged_frame bone. It builds an organic
     * launcher when ender is true, a bow for bone shapes, and a crossbow otherwise. ender wins
     * when both flags are set.
     */
    private static void ranged(PartDefinition r, boolean bone, boolean ender) {
        PartDefinition f = defaultHand(r).addOrReplaceChild("ranged_frame", CubeListBuilder.create(), PartPose.offset(-0.5F,7,-3));
        if (ender) {
            // An organic launcher on the fist.
            box(f, "ranged_palm", 1, 0, -1, 0, 5, 4, 4);
            box(f, "ranged_organ", 5, 0, 0, -2.1F, 3, 2, 0.5F);
            for (int i = 0; i < 3; i++) {
                box(f, "ranged_fin_" + i, 1, -2 + i * 2, -2, 0, 0.8F, 2, 3);
            }
        } else if (bone) {
            box(f,"bow_stave",6,0,-5,0,1,10,1);
            box(f,"bow_tip_top",6,1,-5,0,2,1.5F,1);
            box(f,"bow_tip_bottom",6,1,3.5F,0,2,1.5F,1);
            // The string runs 2 in front of the stave, between the two tips.
            box(f,"bow_string",2,2,-4,0,.25F,8,.25F);
        } else {
            box(f,"crossbow_limb",6,0,0,0,10,1.5F,1.5F);
            box(f,"crossbow_stock",6,0,0,1,1.7F,1.7F,7);
            box(f,"crossbow_grip",6,0,1.5F,2,1.5F,3,1.5F);
            // The crossbow string spans 9 across the limb, just below it.
            box(f,"crossbow_string",2,0,0.7F,1,9,0.25F,0.25F);
        }
    }

    /**
     * Builds every humanoid. It derives family flags and cloth and skin tiles from the shape tag,
     * lays down person's armature, then layers family features, a kit from a first-match chain,
     * kind-specific extras, a variant sword and two armour tiers. Later steps rely on person's
     * bone names and often replace parts by reusing a name, so order matters. For example, arm_1
     * must be rebuilt before held props are added, because re-boxing it drops its default_hand.
     */
    private static void humanoid(PartDefinition r, String s, BestiaryKind kind) {
        // pig covers every tag containing piglin plus four runt and support tags that lack the
        // word.
        boolean pig = s.contains("piglin") || Set.of("blaze_runt","mace_runt","portal_guard","spore_medic").contains(s);
        boolean bone = s.contains("skeleton") || s.contains("archer");
        boolean ender = s.contains("enderling") || s.startsWith("sculker_");
        boolean illusioner = s.equals("grand_illusioner");
        // Cloth checks run in order, so grand_illusioner and melon_golem win over the substring
        // rules. frozen_zombie gets 5, jungle_zombie 8, tower_wraith 9 and a plain illager 4.
        int cloth = illusioner ? 1 : (s.equals("melon_golem") ? 12
                : s.contains("frozen") ? 5
                : s.contains("jungle") || s.contains("moss") ? 8
                : s.contains("tower") ? 9
                : pig ? 0
                : ender ? 1 : 4);
        // wither_archer is tested before bone, so it gets 1 instead of 2. Undead piglins get 3 and
        // living ones 14.
        int skin = s.equals("melon_golem") ? 12 : s.equals("wither_archer") ? 1
                : bone ? 2
                : pig ? (s.contains("undead") ? 3 : 14)
                : ender ? 1 : 3;
        boolean longNose = s.startsWith("illager_") || s.contains("witch")
                || Set.of("tower_guard", "giant_guard", "arch_illager",
                "prime_enchanter", "supreme_evoker", "grand_illusioner").contains(s);
        // Skeletons other than skeleton_crowned pick cloth again: mossy_skeleton 8, coral_skeleton
        // 5, wither_archer 1, others 9. skeleton_crowned keeps the 4 from the chain above.
        if (bone && !s.equals("skeleton_crowned"))
            cloth = s.equals("mossy_skeleton") ? 8 : (s.equals("coral_skeleton") ? 5 : (s.equals("wither_archer") ? 1 : 9));
        // Hoods go only to figures that are not the illusioner, piglin, bone or ender and whose
        // kind ability is not BRACE.
        person(r, cloth, skin, !illusioner && !pig && !bone && !ender && kind.ability != BestiaryKind.Ability.BRACE, longNose, s);
        if (bone && !s.equals("skeleton_crowned")) {
            // Skeletons swap the clothed torso and limbs for bones.
            r.addOrReplaceChild("body", r.getChild("body").clearRecursively());
            // The cleared body is rebuilt as a spine, shoulder and hip bones, and three front and
            // three back ribs at y 11, 13 and 15.
            box(r, "spine", skin, 0, 9, 0, 2, 10, 2);
            box(r, "shoulder_bone", skin, 0, 9, 0, 8, 1, 2);
            box(r, "hip_bone", skin, 0, 18, 0, 6, 1, 2);
            for (int i = 0; i < 3; i++) {
                box(r, "rib_front_" + i, skin, 0, 11 + i * 2, -2, 6, 0.8F, 1);
                box(r, "rib_back_" + i, skin, 0, 11 + i * 2, 2, 6, 0.8F, 1);
            }
            // Re-boxing the limbs as 2-wide bones replaces person's limbs and their wrists. No
            // boots or sleeves are lost, because skins 1 and 2 skip them. The arms sit at ±5.5,
            // the same x that held subtracts.
            box(r, "leg_0", skin, -2, 19, 0, 2, 11, 2);
            box(r, "leg_1", skin, 2, 19, 0, 2, 11, 2);
            box(r, "arm_0", skin, -5.5F, 9, 0, 2, 11, 2);
            box(r, "arm_1", skin, 5.5F, 9, 0, 2, 11, 2);
            // Mossy and coral skeletons get one growth on the chest in their cloth tile.
            if (s.equals("mossy_skeleton") || s.equals("coral_skeleton")) box(r, "growth", cloth, -3, 9, 1.5F, 4, 4, 4);
        }
        if (ender) {
            PartDefinition h = r.getChild("head");
            int eyes = 5;
            // front sits 0.17 ahead of the face at -faceDepth / 2, so enderling_ranged's 6.4 gives
            // -3.37. The names replace box's default eyes.
            float front = -anatomy(s).faceDepth / 2 - 0.17F;
            // Wide, short eyes just in front of the face.
            box(h,"eye_l",eyes,-1.67F,2.56F,front,1.4F,1.15F,0.25F);
            box(h,"eye_r",eyes,1.67F,2.56F,front,1.4F,1.15F,0.25F);
        }
        if (pig) {
            // Snout, ears and nostrils on the front of the head.
            headwear(r, "snout", skin, 0, 5, -5.1F, 5, 3, 3);
            headwear(r, "ear_l", skin, -5, 2, 0, 3, 3, 2);
            headwear(r, "ear_r", skin, 5, 2, 0, 3, 3, 2);
            headwear(r, "nostril_l", 1, -1.3F, 5.8F, -6.85F, 0.65F, 0.65F, 0.25F);
            headwear(r, "nostril_r", 1, 1.3F, 5.8F, -6.85F, 0.65F, 0.65F, 0.25F);
        }
        if (s.contains("undead")) {
            // An exposed jaw and ribs mark the undead variants.
            headwear(r, "exposed_jaw", 2, -1, 7, -6.9F, 4, 1.2F, 0.35F);
            box(r, "rib_exposed", 2, -1, 12, -2.8F, 4, 3, 0.7F);
        }
        // This equipment chain and the kit chain below are independent, so a shape can take items
        // from both. piglin_brute, for example, gets a mace here and the variant sword later.
        if (s.equals("blaze_runt")) {
            held(r,"fire_rod",15,6,10,-3,2,9,2);
            held(r,"cinder",11,6,7,-3,4,4,4);
        } else if (s.equals("mace_runt") || s.equals("piglin_brute")) {
            held(r,"mace_grip",6,6,13,-3.8F,1.5F,8,1.5F);
            // The brute's mace head is 8 wide against 5 for mace_runt.
            held(r,"mace_head",13,7.5F,11,-3.8F,s.equals("piglin_brute")?8:5,5,5);
            if (s.equals("piglin_brute")) {
                // The brute's belt at y 16 crosses the lower torso, and a brow guard goes on the
                // head.
                box(r, "belt", 13, 0, 16, 0, anatomy(s).torso + 0.4F, 2, anatomy(s).depth + 0.4F);
                headwear(r, "brow_guard", 13, 0, 0.2F, -3.5F, 9, 2, 2);
            }
        } else if (s.equals("piglin_builder")) {
            box(r,"tool_pack",6,0,9,4,7,8,4);
            held(r,"hammer_grip",6,6,14,-3.8F,1.5F,7,1.5F);
            held(r,"hammer_head",7,7.5F,12,-3.8F,6,3,3);
        } else if (s.equals("spore_medic")) {
            box(r,"spore_basket",6,0,9,4,8,8,5);
            box(r,"medicine_cap",12,0,6,4,8,3,6);
            held(r,"healing_staff",8,6,4,-2,2,17,2);
        } else if (s.contains("fungal")) held(r,"held_fungus",12,6,16,-3,5,4,5);

        if (bone) {
            // Two front ribs use tile 1 for wither_archer and 2 for other skeletons.
            int ribs = s.equals("wither_archer") ? 1 : 2;
            box(r, "rib_l", ribs, -2, 11, -2.8F, 1, 6, 1);
            box(r, "rib_r", ribs, 2, 11, -2.8F, 1, 6, 1);
        }
        // Each archetype gets one signature kit.
        if (s.equals("illager_guard") || s.equals("skeleton_guard") || s.equals("tower_guard")
                || s.equals("giant_guard") || s.equals("portal_guard")) {
            // Guards carry a shield on the left arm. skeleton_guard uses tile 9 and a spear
            // instead of the sword, its 24-long shaft starting at root y 0. Further down, bone
            // shapes, every hunter tag including sculker_hunter, enderling_ranged and
            // sifter_sentinel fall to ranged. Only enderling_ranged gets the organic launcher, and
            // the rest get a bow or a crossbow.
            box(r.getChild("arm_0"), "shield", s.equals("skeleton_guard")?9:13,-1.5F,0,-3,5,11,2);
            if (s.equals("skeleton_guard")) { held(r,"spear_shaft",6,6,0,-2,1,24,1); held(r,"spear_head",13,6,-3,-2,2.5F,5,1); }
            else sword(r,"blade",13);
        } else if (s.equals("illager_pack") || s.equals("illager_excavator") || s.equals("bouldering_zombie")) {
            // A pack on the back and a tool in the hand.
            box(r, "pack", cloth, 0, 9, 4, 7.3F, 7.6F, 4.4F);
            // A frame on top of the pack and two straps at x ±2.2 hold it to the back.
            box(r, "pack_frame", 6, 0, 8.6F, 5.0F, 8, 1, 4.6F);
            for (int side : new int[] {-1, 1})
                box(r, "pack_strap_" + side, 6, side * 2.2F, 9, 6.3F, 0.7F, 7.8F, 0.4F);
            // The excavator holds a pick, illager_pack an ice axe plus a bedroll, and
            // bouldering_zombie a stone hammer plus a scar on its face.
            if (s.equals("illager_excavator")) {
                held(r, "pick_handle", 6, 6, 8, -2, 1.3F, 11, 1.3F);
                held(r, "pick_crown", 13, 6, 7, -2, 6.8F, 1.5F, 1.4F);
                held(r, "pick_tip", 13, 3.2F, 8, -2, 1.2F, 2.2F, 1.2F);
            } else if (s.equals("illager_pack")) {
                held(r, "iceaxe_handle", 6, 6, 8, -2, 1.3F, 11, 1.3F);
                held(r, "iceaxe_head", 13, 4.7F, 6.9F, -2, 5.3F, 1.3F, 1.2F);
                held(r, "iceaxe_hook", 13, 2.6F, 7.7F, -2, 1.0F, 2.0F, 1.2F);
                box(r, "bedroll", cloth, 0, 7, 4.5F, 7.4F, 2.6F, 3.1F);
            } else {
                held(r, "stone_hammer_handle", 6, 6, 10, -2, 1.5F, 8.8F, 1.5F);
                held(r, "stone_hammer_head", 7, 6, 8, -2, 5.8F, 3, 3.6F);
                headwear(r, "boulder_scar", 2, -2, 4, -3.9F, 1.4F, 2, 0.35F);
            }
        } else if (s.equals("illager_chef")) {
            // Chef's hat, apron and cleaver.
            headwear(r, "hat_band", 2, 0, 0.1F, 0, 8.8F, 1, 8.8F);
            headwear(r, "hat_crown", 2, 0, -2, 0, 7.4F, 2.5F, 7.4F);
            box(r, "apron", 2, 0, 10, -3.5F, 6.6F, 10, 0.45F);
            box(r, "apron_tie", cloth, 0, 15, -3.8F, 7.5F, 0.7F, 0.3F);
            // The cleaver blade is 0.65 thin and hangs above its handle in the default hand.
            held(r, "cleaver_handle", 6, 6, 15, -2.8F, 1.2F, 4, 1.3F);
            held(r, "cleaver", 13, 6, 9, -2.8F, 3.6F, 7, 0.65F);
        } else if (s.contains("hunter") || bone || s.equals("enderling_ranged") || s.equals("sifter_sentinel")) ranged(r, bone, s.equals("enderling_ranged"));
        else if (s.equals("melon_golem")) {
            // melon_golem swaps the head for a melon box and rebuilds the body in tile 12. The new
            // head box gets fresh default eyes and brows.
            r.addOrReplaceChild("head", r.getChild("head").clearRecursively());
            PartDefinition melon = box(r, "head", 12, 0, 1, -0.7F, 8.8F, 7.8F, 7.8F);
            box(r, "body", 12, 0, 9, 0, 8.2F, 10, 6.2F);
            box(melon, "melon_stalk", 6, 0, -1.1F, 0.2F, 1.6F, 1.6F, 1.7F);
            box(melon, "cut_mouth", 14, 0, 5.8F, -4.05F, 4.2F, 0.75F, 0.25F);
        } else if (s.equals("sifter_nester")) {
            // sifter_nester gets a head crest and a jaw. The nest on its back is added further
            // down.
            headwear(r, "crest", 8, 0, -2, 2, 6, 5, 5);
            headwear(r, "jaw", 2, 0, 7, -4, 6, 2, 3);
        } else if (s.equals("sculker_stalker") || s.equals("sculker_trapper")) {
            // The left claw goes straight on arm_0, and the right one goes through held onto the
            // default hand.
            box(r.getChild("arm_0"), "claw_l", 2, -0.5F, 9, -1, 2, 4, 3);
            held(r, "claw_r", 2, 6, 18, -1, 2, 4, 3);
        } else if (s.equals("enderling_melee")) {
            // A lower jaw and heavy grasping fists.
            box(r.getChild("head"), "lower_jaw", 1, 0, 6.4F, -3.7F, 5.8F, 1.6F, 1.4F);
            // Knuckles and three grasping fingers at x -1.35, 0 and 1.35 go near the bottom of
            // both 10.2-long arms.
            for (int arm = 0; arm < 2; arm++) {
                PartDefinition hand = r.getChild("arm_" + arm);
                box(hand, "heavy_knuckle_" + arm, 1, 0, 9.7F, -0.3F, 4.3F, 2.4F, 4.1F);
                for (int n = 0; n < 3; n++)
                    box(hand, "grasp_" + arm + "_" + n, 1, -1.35F + n * 1.35F, 11.4F, -1.7F, 0.8F, 1.6F, 1.1F);
            }
        } else if (s.equals("hurler") || s.equals("lobber_zombie")) {
            // A thick gel arm holding a gel ball.
            box(r, "arm_1", 5, 6, 9, 0, 5, 12, 5);
            // arm_1 was just re-boxed as a thicker gel arm, so defaultHand creates a fresh hand
            // bone on it for the gel ball.
            box(defaultHand(r), "held_gel", 5, 0, 11, -2, 5, 4, 5);
        } else if (illusioner) illusionerRegalia(r);
        else if (s.contains("witch") || s.contains("mage") || s.contains("enchanter")
                || s.contains("evoker") || s.contains("illusioner") || s.contains("wraith")
                || s.equals("arch_illager") || s.equals("drowned_caster") || s.endsWith("medic")) {
            // Casters get a 17-long staff with a cap and an inlay. grand_illusioner is caught by
            // the branch above. spore_medic matches endsWith("medic") here too and carries this
            // focus beside its healing staff.
            held(r, "focus", 6, 6, 4, -2, 1.3F, 17, 1.3F);
            held(r, "focus_cap", 13, 6, 3.8F, -2, 2.7F, 2, 2.7F);
            held(r, "focus_inlay", s.contains("witch") ? 8 : 5, 6, 4.2F, -3.4F, 1.4F, 1.2F, 0.3F);
        }
        if (!illusioner && (s.contains("enchanter") || s.contains("illusioner"))) {
            // Shapes containing enchanter get a codex on the left arm. grand_illusioner is
            // excluded because illusionerRegalia builds its own held_codex.
            PartDefinition book = r.getChild("arm_0").addOrReplaceChild("held_codex",
                    CubeListBuilder.create(), PartPose.offset(-0.3F, 6.8F, -2.4F));
            box(book, "codex_cover", cloth, 0, -1.7F, 0, 4.6F, 5.4F, 0.8F);
            box(book, "codex_left", 2, -1.05F, -1.3F, -0.5F, 1.8F, 4.6F, 0.3F);
            box(book, "codex_right", 2, 1.05F, -1.3F, -0.5F, 1.8F, 4.6F, 0.3F);
            box(book, "codex_spine", 15, 0, -1.5F, -0.6F,
                    0.35F, 5, 0.3F);
        }
        if (s.equals("giant_guard") || s.equals("illager_guard") || s.equals("portal_guard")) {
            // Guards other than tower_guard and skeleton_guard get a breastplate with a trim at y
            // 16.
            box(r,"breast_centre",13,0,10,-2.9F,7.3F,6.5F,0.8F);
            box(r,"cuirass_edge",15,0,16,-3,7.6F,0.7F,0.6F);
        }
        if (s.equals("illager_guard") || s.equals("giant_guard")) {
            // Steel cap with a nose guard.
            headwear(r, "guard_cap", 13, 0, 0.3F, 0, 9, 2, 9);
            headwear(r, "guard_nasal", 13, 0, 2, -4.2F, 1, 3, 1);
        }
        // skeleton_crowned, arch_illager and prime_enchanter get three crown spikes at x -3, 0 and
        // 3.
        if (s.contains("crowned") || s.equals("arch_illager") || s.equals("prime_enchanter"))
            for (int i=0;i<3;i++) headwear(r,"crown_"+i,15,-3+i*3,-2,0,2,4,7);
        // These two extras key on the kind's id rather than the shape tag, so kinds that share a
        // shape can still differ.
        if (kind.id.equals("dungeons_rampart_captain")) {
            box(r, "standard_pole", 6, 2, 0, 4, 1, 19, 1);
            box(r, "standard", 4, 5, 0, 4, 6, 8, 1);
        }
        if (kind.id.equals("dungeons_royal_guard")) {
            // The royal guard adds a helmet ridge, a visor bar, a gorget and an emblem on the
            // left-arm shield.
            headwear(r, "royal_helmet_ridge", 13, 0, -2.8F, 0, 3.3F, 3.2F, 8.35F);
            headwear(r, "royal_visor_bar", 15, 0, 1.15F, -4.4F, 7.4F, 0.8F, 0.65F);
            box(r, "royal_gorget", 13, 0, 8, -2.65F, 9.1F, 2.4F, 1.1F);
            box(r.getChild("arm_0"), "shield_emblem", 15, -1.5F, 3.1F, -4.18F, 2.35F, 3.6F, 0.7F);
        }
        if(s.contains("witch")) { // a tall folded hat
            // Every witch tag gets a three-tier hat. viler_witch later replaces the middle and
            // tip.
            headwear(r,"hat_brim",4,0,-0.7F,0,12,1.5F,11);
            headwear(r,"hat_middle",4,0,-4,0,6,4,6);
            headwear(r,"hat_tip",4,-1,-7,0,3,3,3);
        }
        // sculker_hunter also holds a chain and hook in the same default hand as the crossbow from
        // the kit chain.
        if (s.equals("sculker_hunter")) { held(r,"chain_grip",13,6,12,-3,1,7,1); held(r,"hook",13,6,18,-3,4,2,1); }
        if (s.equals("sculker_scavenger")) {
            // A loaded back pack with a strapped harness and buckle.
            box(r,"soul_pack",4,-1.2F,7.7F,3.9F,8.8F,10.2F,4.6F);
            // A scavenged fragment sits beside the pack, and a buckle and two harness straps cross
            // the chest front.
            box(r,"scavenged_fragment",5,-4.5F,6.1F,4.3F,3.35F,4.2F,3.15F);
            box(r,"pack_buckle",13,-2.35F,11.65F,-2.93F,2.1F,2.1F,0.65F);
            for (int side : new int[]{-1,1})
                box(r,"pack_harness_" + side,6,2.2F*side,8.2F,-2.8F,0.75F,8.9F,0.6F);
        }
        if (s.equals("sculker_stalker")) {
            // Head crests and claws on both hands.
            for (int side : new int[] {-1, 1}) {
                // Crests go at x ±3.6 on the head, and two claw points at the bottom of each arm,
                // mirrored by side.
                headwear(r, "stalker_crest_" + side, 1, side * 3.6F, -2.05F, 0.35F, 1.45F, 3.25F, 5.1F);
                PartDefinition arm = r.getChild("arm_" + (side < 0 ? 0 : 1));
                box(arm, "stalker_claw_tip_" + side, 2, side * 0.65F, 10.7F, -2.65F, 0.76F, 2.45F, 1.35F);
                box(arm, "stalker_claw_inner_" + side, 2, -side * 0.58F, 10.85F,
                        -2.75F, 0.7F, 1.9F, 1.15F);
            }
        }
        if (s.equals("sculker_trapper")) {
            // A trap bundle on the back and a trigger case on the left arm.
            box(r,"trap_bundle",6,0,7.65F,4.1F,8.4F,11.0F,3.4F);
            // Tile-13 side rails at x ±3.65 and a lashed crossbar frame the trap bundle on the
            // back.
            for (int side : new int[] {-1, 1})
                box(r,"trap_side_" + side,13,side*3.65F,6.4F,4.7F,0.9F,12.9F,3.7F);
            box(r,"trap_lashed_crossbar",2,0,8.1F,6.13F,7.5F,1.25F,0.6F);
            box(r.getChild("arm_0"), "trap_trigger_case", 13, -1.2F, 3, -1.5F,
                    3.5F, 5.9F, 2.45F);
        }
        // The nest sits on the back at z 4.
        if (s.equals("sifter_nester")) box(r,"nest",8,0,9,4,9,9,5);
        if (s.equals("ice_wraith") || s.equals("tower_wraith")) {
            // Wraith legs are cleared and replaced by three hanging tatters at x -3, 0 and 3. The
            // middle one is longer, 9 against 6.
            for (int i = 0; i < 2; i++) r.addOrReplaceChild("leg_" + i, r.getChild("leg_" + i).clearRecursively());
            for (int i = 0; i < 3; i++) box(r, "tatter_" + i, cloth, -3 + i * 3, 18, 0, 2, i == 1 ? 9 : 6, 3);
        }
        if (s.equals("frozen_zombie")) {
            // frozen_zombie gets an ice brow on the head and an ice patch on the chest.
            headwear(r, "ice_brow", 5, 0, 0.4F, -3.3F, 8, 2, 2);
            box(r, "ice_patch", 5, -2, 12, -2.7F, 3, 5, 1);
        }
        if (s.contains("fungal")) {
            // Fungal shapes get a fungus cap over the head and a spore pack on the back.
            headwear(r, "fungus", 12, 0, -1, 0, 11, 3, 10);
            box(r, "spore_pack", 8, 0, 8, 4, 7, 8, 5);
        }
        if (s.equals("coral_skeleton")) {
            headwear(r, "coral", 5, 4, 0, 1, 3, 6, 3);
        }
        if (s.equals("drowned_caster")) {
            // Runs after the caster chain, so its skull focus_cap replaces the generic cap under
            // the default hand.
            drownedCaster(r, cloth);
        }
        if (s.equals("mucked")) {
            // Mud crusts, a peat sash and ragged hem pieces.
            box(r, "mud_shoulder", 3, -5.8F, 7.4F, 0, 4.8F, 3.6F, 5.1F);
            // The sash runs down the chest front, and the hem pieces alternate heights of 3.5 and
            // 4.5 through i % 2.
            box(r, "peat_sash", 4, -2.2F, 10, -3.6F, 2.7F, 8.8F, 0.8F);
            box(r, "mud_flank", 3, 4, 13.2F, 1.3F, 3.1F, 5.3F, 5.4F);
            headwear(r, "mud_brow", 3, -2.9F, 0.2F, -3.8F, 2.7F, 2.1F, 2.2F);
            for (int i = 0; i < 3; i++)
                box(r, "rag_hem_" + i, 4, -3.4F + i * 3.2F, 19.5F, 0.3F, 1.9F,
                        3.5F + i % 2, 5.6F);
        }
        if (s.equals("viler_witch")) {
            // A crooked hat replacing the plain witch hat, rags and a root focus.
            headwear(r, "hat_middle", 4, 1.5F, -4, 0, 6, 4, 6);
            // Reusing hat_middle and hat_tip replaces the generic witch hat's pieces with ones
            // shifted right to lean. The brim stays. This block must run after the generic witch
            // hat above.
            headwear(r, "hat_tip", 4, 3.5F, -7, 0, 3, 3, 3);
            headwear(r, "crooked_hat_tip", 4, 5.4F, -7.8F, 0, 2.2F, 1.2F, 2.2F);
            box(r, "viler_shoulder_rag", 4, -5.2F, 8, -0.1F, 3.8F, 4.1F, 5.8F);
            box(r,"viler_patch",8,2.6F,11,-3.3F,2.3F,4.7F,0.65F);
            for (int i = 0; i < 3; i++)
                box(r,"viler_hem_" + i,4,-3.5F + i*3.4F,20,0.3F,1.7F,3.5F + i%2*1.3F,5.7F);
            held(r,"viler_root_focus",8,6,1,-2,4.3F,3.3F,3.5F);
        }
        // Every humanoid gets this sword on arm_1 itself, separate from any kit in the default
        // hand.
        sword(r,"variant_sword",13);
        // Mail and plate sit at z -2.7, except on mucked and piglin_brute, which use -depth / 2 -
        // 0.2. The brute's depth of 6.5 gives -3.45, and mucked's 6.7 gives -3.55.
        float armorFront = Set.of("mucked", "piglin_brute").contains(s) ? -anatomy(s).depth / 2 - 0.2F : -2.7F;
        // Both armour tiers are always built, each under its own armor_tier bone on the root and
        // helmet_tier bone on the head, plus shoulder pieces on both arms.
        for (int tier=1;tier<=2;tier++) {
            PartDefinition a = r.addOrReplaceChild("armor_"+tier,CubeListBuilder.create(),PartPose.ZERO);
            int metal=13;
            if(tier==1){ // linked mail
                // Four chains hang at x -3, -1, 1 and 3, crossed by three links at y 10, 12 and
                // 14, set 0.1 further forward.
                for(int i=0;i<4;i++) box(a,"chain_"+i,metal,-3+i*2,9,armorFront,0.8F,7,0.7F);
                for(int i=0;i<3;i++) box(a,"link_"+i,metal,0,10+i*2,armorFront-0.1F,8,0.8F,0.7F);
            } else box(a,"plate_"+tier,metal,0,9,armorFront,8,7,1);
            // Each helmet bone sits 1.9 up and 0.35 back from the head pivot, so its parts fit
            // over the skull.
            PartDefinition helmet = r.getChild("head").addOrReplaceChild("helmet_" + tier,
                    CubeListBuilder.create(), PartPose.offset(0, -1.9F, 0.35F));
            if (tier == 1) {
                // Five roof strands run front to back at x -4 to 4, and bands and posts edge the
                // sides.
                for (int i = 0; i < 5; i++)
                    box(helmet, "helmet_chain_roof_" + i, metal, -4 + i*2, 0, 0, 0.5F, 0.5F, 10.2F);
                for (int side : new int[]{-1,1}) {
                    box(helmet, "helmet_chain_band_z_" + side, metal, 0, 1.1F, side * 4.85F, 9.8F, 0.65F, 0.5F);
                    box(helmet, "helmet_chain_band_x_" + side, metal, side*4.65F, 1.1F, 0, 0.5F, 0.65F, 10.2F);
                    box(helmet, "helmet_chain_post_" + side, metal, side * 4.65F, 0.3F, -4.85F, 0.5F, 2, 0.5F);
                }
            } else {
                box(helmet, "helmet_plate_roof", metal, 0, 0, 0, 9.8F, 1.2F, 10.2F);
                box(helmet, "helmet_plate_back", metal, 0, 1.2F, 4.85F, 9.8F, 2, 0.5F);
                for (int side : new int[]{-1,1})
                    box(helmet, "helmet_plate_cheek_" + side, metal, side*4.65F, 1.2F,
                            0, 0.5F, 3, 3.5F);
            }
            // Shoulder pieces are mirrored: +0.5 on the left arm and -0.5 on the right, each 1 up
            // from the arm pivot.
            box(r.getChild("arm_0"),"armor_shoulder_l_"+tier,metal,0.5F,-1,0,3,3,5);
            box(r.getChild("arm_1"),"armor_shoulder_r_"+tier,metal,-0.5F,-1,0,3,3,5);
        }
    }

    /**
     * Dresses grand_illusioner, which person built without a hood. It adds a hood and half mask on
     * the head, a mantle and an uneven cape on the root, a lens staff through held, and its own
     * codex on the left arm.
     */
    private static void illusionerRegalia(PartDefinition rig) {
        // Hood with a half mask, mantle and cape, a lens staff and a codex.
        PartDefinition head = rig.getChild("head");
        box(head, "hood_peak", 1, 0, -2.3F, 0.4F, 7.2F, 3.2F, 7.4F);
        box(head, "hood_band", 15, 0, -0.8F, -0.15F, 8.9F, 0.85F, 8.1F);
        box(head, "hood_fold", 1, -3.6F, -0.1F, 0.9F, 1.8F, 6.4F, 6.1F);
        // The mask covers one side only, at x 1.65, with its eye slit 0.28 in front of the rim.
        box(head, "mask_rim", 15, 1.65F, 2.1F, -3.62F, 2.9F, 2.1F, 0.45F);
        box(head, "mask_eye", 2, 1.65F, 2.64F, -3.9F, 1.12F, 0.7F, 0.18F);
        box(rig, "mantle", 1, 0, 7.7F, 1.5F, 10.6F, 2.4F, 6.3F);
        box(rig, "mantle_clasp", 15, 1.6F, 9, -2.8F, 2.6F, 2.1F, 0.65F);
        box(rig, "cape_left", 1, -3, 9.8F, 3.8F, 5.2F, 12.4F, 1.4F);
        box(rig, "cape_right", 1, 2.6F, 9.8F, 3.8F, 4.5F, 10.4F, 1.4F);
        box(rig, "cape_seam", 15, -0.45F, 10.1F, 4.56F, 0.52F, 8.2F, 0.23F);
        // The staff reuses the focus name used by casters. A yoke, two forks at x 4.2 and 7.8, and
        // a lens sit on top.
        held(rig, "focus", 6, 6, 4, -2, 1.3F, 17, 1.3F);
        held(rig, "lens_yoke", 15, 6, 3.7F, -2, 4.2F, 1, 1.7F);
        held(rig, "lens_fork_l", 15, 4.2F, 0.9F, -2, 0.65F, 3.1F, 1.15F);
        held(rig, "lens_fork_r", 15, 7.8F, 0.9F, -2, 0.65F, 3.1F, 1.15F);
        held(rig, "lens", 5, 6, 1.65F, -2, 2.7F, 2.2F, 0.9F);
        // The codex bone is offset slightly differently from the enchanter's and is built larger,
        // in tile 1.
        PartDefinition book = rig.getChild("arm_0").addOrReplaceChild("held_codex",
                CubeListBuilder.create(), PartPose.offset(-0.4F, 7, -2.65F));
        box(book, "codex_cover", 1, 0, -1.9F, 0, 5.5F, 5.8F, 0.8F);
        box(book, "codex_left", 2, -1.25F, -1.5F, -0.55F, 2.15F, 4.9F, 0.3F);
        box(book, "codex_right", 2, 1.25F, -1.5F, -0.55F, 2.15F, 4.9F, 0.3F);
        box(book, "codex_spine", 15, 0, -1.8F, -0.65F, 0.4F, 5.4F, 0.3F);
    }

    /**
     * Adds the drowned caster's features after the caster kit: a remodelled hood, a cowl with a
     * clasp, fingers on both arms, a skull-shaped focus_cap that replaces the staff cap, and coral
     * on the head.
     */
    private static void drownedCaster(PartDefinition r, int cloth) {
        // The caster's own hood, clasp, fingers, skull focus and coral.
        PartDefinition h = r.getChild("head");
        // Replacing hood with an empty zero-pose bone drops person's hood cap at (0, -1.1, 0.6)
        // and its surface, so the new hood pieces use plain head coordinates.
        PartDefinition hood = h.addOrReplaceChild("hood", CubeListBuilder.create(),
                PartPose.ZERO);
        hood.clearChild("hood_surface");
        box(hood, "drowned_hood_top", cloth, 0, -1.1F, 0.2F, 8.6F, 1.6F, 8.8F);
        box(hood, "drowned_hood_back", cloth, 0, 0.3F, 4.2F, 8.4F, 7.8F, 0.7F);
        // Hood sides at x ±3.95 close the hood, and two cowl folds at x ±3.2 drape the neck.
        for (int side : new int[] {-1, 1}) {
            box(hood, "drowned_hood_side_" + side, cloth, side * 3.95F, 0.3F,
                    0.2F, 0.6F, 6.8F, 8.7F);
            box(r, "drowned_cowl_fold_" + side, cloth, side * 3.2F, 8, -2.3F,
                    2, 3.2F, 0.8F);
        }
        box(r, "drowned_cowl_clasp", 2, 0, 9.1F, -2.9F, 1.4F, 1.8F, 0.5F);
        for (int arm = 0; arm < 2; arm++) {
            PartDefinition hand = r.getChild("arm_" + arm);
            for (int finger = 0; finger < 3; finger++) {
                // Three fingers at x -0.8, 0 and 0.8 hang near each arm's bottom at 10.8. The
                // thumb sits at +1.35 on arm 0 and -1.35 on arm 1, mirrored toward the body.
                box(hand, "drowned_finger_" + arm + "_" + finger, 2,
                        -0.8F + finger * 0.8F, 10.8F, -1.8F, 0.5F, 2, 0.7F);
            }
            box(hand, "drowned_thumb_" + arm, 2, arm == 0 ? 1.35F : -1.35F,
                    10, -1.4F, 0.55F, 1.6F, 0.8F);
        }
        // held returns the focus_cap pivot, so the skull's eyes are placed relative to it and sit
        // in front of its face.
        PartDefinition skull = held(r, "focus_cap", 2, 6, 2.8F, -2, 3.2F,
                3.4F, 2.6F);
        box(skull, "drowned_focus_eye_l", 1, -0.8F, 0.8F, -1.45F,
                0.65F, 0.7F, 0.25F);
        box(skull, "drowned_focus_eye_r", 1, 0.8F, 0.8F, -1.45F,
                0.65F, 0.7F, 0.25F);
        for (int side : new int[] {-1, 1}) {
            // Coral stems and branches rise on both sides of the head at x ±4.3 and ±4.8.
            headwear(r, "drowned_coral_stem_" + side, 5, side * 4.3F, -0.7F,
                    1, 0.8F, 3.6F, 0.8F);
            headwear(r, "drowned_coral_branch_" + side, 5, side * 4.8F,
                    0.6F, 1, 1.8F, 0.7F, 0.8F);
        }
    }
}
