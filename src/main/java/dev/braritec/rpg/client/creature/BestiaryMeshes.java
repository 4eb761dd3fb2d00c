/*
 * Builds the 64x64 block meshes for bestiary creatures and reworks their texture coordinates so
 * each cube samples a single solid cell. `mesh` first hands off to specialised mesh classes, then
 * assembles the remaining kinds from scaled unit boxes through `cube`, `face` and `humanoid`. Each
 * box takes its texture from one of sixteen 16-pixel tiles. `refineMaterialUv` runs on the baked
 * `ModelPart`, unless `materialPalette` reports "legacy", and stretches every face across its
 * tile's cell. It throws if a cube's coordinates cross a cell boundary.
 */
package dev.braritec.rpg.client.creature;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.creature.bestiary.CanonicalBestiary;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class BestiaryMeshes {
    private BestiaryMeshes() {}

    /**
     * Changes vertex coordinates in place by storing remapped vertices back into each polygon's
     * vertex array, so it should run once per baked part. Visiting the same part again would remap
     * coordinates that have already been stretched.
     */
    public static void refineMaterialUv(ModelPart root, BestiaryKind kind) {
        // Kinds on the "legacy" palette keep the coordinates baked from their layer definition.
        if (materialPalette(kind).equals("legacy")) return;
        root.visit(new PoseStack(), (pose, path, index, cube) -> {
            // Bounds are taken over every vertex of every polygon of the cube, so the whole cube
            // must fit one cell.
            float minU = Float.POSITIVE_INFINITY, minV = minU, maxU = Float.NEGATIVE_INFINITY, maxV = maxU;
            for (ModelPart.Polygon polygon : cube.polygons) for (ModelPart.Vertex vertex : polygon.vertices()) {
                minU = Math.min(minU, vertex.u()); minV = Math.min(minV, vertex.v());
                maxU = Math.max(maxU, vertex.u()); maxV = Math.max(maxV, vertex.v());
            }
            // Coordinates are normalised to 0..1, so multiplying by 4 picks a cell in a 4x4 grid.
            // For example, a cube built with tile 5 starts at pixel (16,16), giving minU = 0.25,
            // column 1, row 1.
            int column = (int) Math.floor(minU * 4.0F), row = (int) Math.floor(minV * 4.0F);
            // A box from `cube` unwraps to 16x8 pixels from a 16-aligned offset, so maxU lands
            // exactly on the cell edge. The 0.00001 tolerance absorbs float error there, and
            // anything further out is rejected.
            if (column < 0 || column > 3 || row < 0 || row > 3
                    || maxU > (column + 1) / 4.0F + 0.00001F || maxV > (row + 1) / 4.0F + 0.00001F)
                throw new IllegalArgumentException(
                        "Selected material cube leaves its isolated cell: " + kind.id + "/" + path);
            // The half-texel inset on a 64-pixel texture keeps sampling off the neighbouring cell.
            // For column 1, u runs from 0.2578125 to 0.4921875.
            float inset = 0.5F / 64.0F, u0 = column / 4.0F + inset, u1 = (column + 1) / 4.0F - inset,
                    v0 = row / 4.0F + inset, v1 = (row + 1) / 4.0F - inset;
            for (ModelPart.Polygon polygon : cube.polygons) {
                ModelPart.Vertex[] vertices = polygon.vertices();
                // Each polygon is normalised against its own bounds, so every face fills the whole
                // inset cell regardless of where the box layout put it.
                float polyMinU = Float.POSITIVE_INFINITY, polyMinV = polyMinU, polyMaxU = Float.NEGATIVE_INFINITY,
                        polyMaxV = polyMaxU;
                for (ModelPart.Vertex vertex : vertices) {
                    polyMinU = Math.min(polyMinU, vertex.u()); polyMinV = Math.min(polyMinV, vertex.v());
                    polyMaxU = Math.max(polyMaxU, vertex.u()); polyMaxV = Math.max(polyMaxV, vertex.v());
                }
                for (int i = 0; i < vertices.length; i++) {
                    ModelPart.Vertex vertex = vertices[i];
                    // A face with no extent along an axis collapses to the cell centre (0.5)
                    // instead of dividing by zero.
                    float u = polyMaxU > polyMinU ? (vertex.u() - polyMinU) / (polyMaxU - polyMinU) : 0.5F;
                    float v = polyMaxV > polyMinV ? (vertex.v() - polyMinV) / (polyMaxV - polyMinV) : 0.5F;
                    // The normalised 0..1 position is linearly mapped into the inset cell bounds.
                    vertices[i] = vertex.remap(u0 + u * (u1 - u0), v0 + v * (v1 - v0));
                }
            }
        });
    }

    /**
     * Checks run in order and the first match wins. The two id checks come before the FOREST
     * origin check, so those ids get their own palette even if their origin is FOREST.
     */
    public static String materialPalette(BestiaryKind kind) {
        if (kind.id.equals("dungeons_blastling")) return "ritmo_blastling";
        if (kind.id.equals("dungeons_grand_illusioner")) return "ritmo_illusioner";
        // Every FOREST kind not caught above gets a per-kind palette key built from its id.
        if (kind.origin == BestiaryKind.Origin.FOREST) return "living:" + kind.id;
        return switch (kind) {
            case CANON_MUCKED -> "materia_mucked";
            case CANON_TOWER_GUARD, CANON_TOWER_WRAITH, CANON_VINDICATOR_CHEF, GEOMANCER -> "materia_garments";
            case WRAITH, ICEOLOGER -> "materia_frost_garments";
            case PENGUIN, BIG_BEAK -> "materia_avian";
            // BRILLIANT_BEETLE is tested here rather than as a case label, before the legacy-mesh
            // and canonical-definition fallbacks. A kind with no definition falls through to
            // "legacy", which makes `refineMaterialUv` a no-op.
            default -> {
                if (kind == BestiaryKind.BRILLIANT_BEETLE) yield "materia_brilliant_beetle";
                if (MateriaLegacyMeshes.supports(kind)) yield "materia_original";
                CanonicalBestiary.Definition definition = CanonicalBestiary.of(kind);
                yield definition == null ? "legacy" : "materia_" + definition.palette();
            }
        };
    }


    /**
     * Adds, or replaces by name, a child holding a 4x4x4 box spanning x -2..2, y 0..4, z -2..2,
     * then scales it by w/4, h/4 and d/4. The result is w x h x d, centred in x and z, with its
     * top at y. Because children inherit that scale, positions and sizes given for a child of a
     * scaled part are in the parent's unscaled units. The tile index selects a 16-pixel cell,
     * row-major over four columns; tile 6 starts at pixel (32,16).
     */
    static PartDefinition cube(PartDefinition parent, String name, int tile, float x, float y, float z,
                                       float w, float h, float d) {
        return parent.addOrReplaceChild(name, CubeListBuilder.create()
                .texOffs((tile % 4) * 16, (tile / 4) * 16)
                .addBox(-2F, 0F, -2F, 4F, 4F, 4F), new PartPose(x, y, z, 0F, 0F, 0F,
                w / 4F, h / 4F, d / 4F));
    }

    /**
     * Adds two eyes as children of the head. The offset works out to 1 for any nonzero width. With
     * an 8-wide head scaled by 2, that puts the eyes at x = ±2 in the root, each 2.2 units across.
     * At z -2.1, an eye 0.15 deep spans -2.175 to -2.025, just in front of the head's front face
     * at -2.
     */
    static void face(PartDefinition head, float width, float z) {
        float scale = width / 4F, offset = width * 0.25F / scale;
        cube(head, "eye_l", 1, -offset, 1F, z, 1.1F, 1.1F, 0.15F);
        cube(head, "eye_r", 1, offset, 1F, z, 1.1F, 1.1F, 0.15F);
    }

    /**
     * Builds a body, a head with eyes and nose, two legs and two arms named arm_0 and arm_1.
     * Callers such as CLANGER look these names up afterwards. With hood set, it also adds a flat
     * hood over the head and a mantle over the shoulders.
     */
    static void humanoid(PartDefinition root, int cloth, int skin, boolean hood) {
        cube(root, "body", cloth, 0F, 9F, 0F, 8F, 10F, 5F);
        PartDefinition head = cube(root, "head", skin, 0F, 1F, -0.7F, 8F, 8F, 8F);
        face(head, 8F, -2.1F);
        cube(head, "nose", skin, 0F, 1.6F, -2.8F, 1.5F, 3F, 2.2F);
        cube(root, "leg_0", cloth, -2F, 19F, 0F, 3F, 5F, 3F); cube(root, "leg_1", cloth, 2F, 19F, 0F, 3F, 5F, 3F);
        cube(root, "arm_0", cloth, -5.5F, 9F, 0F, 3F, 11F, 3F); cube(root, "arm_1", cloth, 5.5F, 9F, 0F, 3F, 11F, 3F);
        if (hood) {
            cube(root, "hood", cloth, 0F, -0.5F, 0F, 9F, 2F, 9F);
            cube(root, "mantle", cloth, 0F, 8F, 1.5F, 10F, 3F, 5F);
        }
    }

    /**
     * Returns the first match in a fixed priority order: identity meshes, then the FOREST origin,
     * then legacy meshes, then the cases built here. A kind accepted by an earlier source never
     * reaches the switch. The layer is 64x64 pixels, matching the 4x4 grid of 16-pixel tiles that
     * `refineMaterialUv` assumes.
     */
    public static LayerDefinition mesh(BestiaryKind kind) {
        if (IdentityCreatureMeshes.supports(kind)) return IdentityCreatureMeshes.mesh(kind);
        if (kind.origin == BestiaryKind.Origin.FOREST) return LivingEnemyMeshes.mesh(kind);
        if (MateriaLegacyMeshes.supports(kind)) return MateriaLegacyMeshes.mesh(kind);
        MeshDefinition mesh = new MeshDefinition(); PartDefinition root = mesh.getRoot();
        // For kinds without a canonical definition, root always gets a "head" child. Cases below
        // that build their own head replace this empty group, because `cube` uses
        // addOrReplaceChild.
        if (CanonicalBestiary.of(kind) == null) root.addOrReplaceChild("head", CubeListBuilder.create(), PartPose.ZERO);
        switch (kind) {
            case GEOMANCER, ICEOLOGER, ENCHANTER, WIND_CALLER, NECROMANCER -> {
                // ICEOLOGER takes cloth tile 5 and GEOMANCER tile 9; ENCHANTER, WIND_CALLER and
                // NECROMANCER share tile 4. NECROMANCER alone uses skin tile 2.
                int cloth = kind == BestiaryKind.ICEOLOGER ? 5 : kind == BestiaryKind.GEOMANCER ? 9 : 4;
                humanoid(root, cloth, kind == BestiaryKind.NECROMANCER ? 2 : 3, true);
                if (kind == BestiaryKind.GEOMANCER) cube(root, "hat", 9, 0F, -2F, 0F, 10F, 2F, 10F);
                if (kind == BestiaryKind.ENCHANTER) cube(root, "book", 4, -5F, 16F, -2.5F, 4F, 2F, 5F);
                if (kind == BestiaryKind.WIND_CALLER) cube(root, "staff", 6, 6F, 2F, -1F, 1.5F, 20F, 1.5F);
            }
            case WRAITH -> {
                PartDefinition head = cube(root, "head", 2, 0F, -2F, 0F, 7F, 7F, 6F); face(head, 7F, -2.1F);
                cube(root, "body", 5, 0F, 5F, 0F, 9F, 11F, 6F);
                // Four strips sit at x = -3, -1, 1 and 3, alternating between 7 and 8 units tall.
                for (int i = 0; i < 4; i++) cube(root, "tatter_" + i, 5, -3 + i * 2F, 15F, 0F, 1.5F, 7 + i % 2, 4F);
                cube(root, "arm_0", 5, -6F, 5F, 0F, 3F, 11F, 3F); cube(root, "arm_1", 5, 6F, 5F, 0F, 3F, 11F, 3F);
            }
            case BIG_BEAK -> {
                cube(root, "body", 5, 0F, 8F, 1F, 10F, 9F, 10F);
                PartDefinition head = cube(root, "head", 5, 0F, 0F, -2F, 7F, 8F, 7F); face(head, 7F, -2.1F);
                cube(head, "beak", 0, 0F, 2F, -4F, 5F, 4F, 7F);
                cube(root, "arm_0", 1, -6F, 9F, 1F, 2F, 11F, 9F); cube(root, "arm_1", 1, 6F, 9F, 1F, 2F, 11F, 9F);
                cube(root, "leg_0", 0, -2.5F, 17F, 0F, 2.5F, 7F, 3F); cube(root, "leg_1", 0, 2.5F, 17F, 0F, 2.5F, 7F, 3F);
                cube(root, "tail", 5, 0F, 10F, 7F, 7F, 3F, 7F);
            }
            case PENGUIN -> {
                cube(root, "body", 1, 0F, 10F, 0F, 9F, 12F, 7F);
                cube(root, "breast", 2, 0F, 11F, -3.45F, 6F, 10F, 0.6F);
                PartDefinition head = cube(root, "head", 1, 0F, 6F, -0.3F, 7F, 6F, 6F); face(head, 7F, -2.1F);
                cube(head, "face_white", 2, 0F, 0.8F, -2.01F, 3.4F, 2.6F, 0.1F);
                cube(head, "beak", 0, 0F, 2F, -2.7F, 2.2F, 1.5F, 3F);
                cube(root, "arm_0", 1, -5F, 11F, 0F, 1.7F, 9F, 4F); cube(root, "arm_1", 1, 5F, 11F, 0F, 1.7F, 9F, 4F);
                cube(root, "leg_0", 0, -2.5F, 22F, -1F, 3F, 2F, 5F); cube(root, "leg_1", 0, 2.5F, 22F, -1F, 3F, 2F, 5F);
            }
            case MOOBLOOM -> {
                cube(root, "body", 0, 0F, 8F, 2F, 10F, 9F, 16F);
                PartDefinition head = cube(root, "head", 0, 0F, 5F, -8F, 8F, 8F, 7F); face(head, 8F, -2.1F);
                cube(head, "muzzle", 2, 0F, 1.8F, -2.6F, 6F, 3F, 2F);
                cube(head, "horn_l", 2, -1.8F, -1.1F, 0F, 1.5F, 2F, 1.5F);
                cube(head, "horn_r", 2, 1.8F, -1.1F, 0F, 1.5F, 2F, 1.5F);
                // i % 2 picks the side (x = ±3) and i < 2 picks the front pair (z = -3) over the
                // back pair (z = 7).
                for (int i = 0; i < 4; i++) cube(root, "leg_" + i, 0, i % 2 == 0 ? -3F : 3F, 17F,
                        i < 2 ? -3F : 7F, 3F, 7F, 3F);
                // The flowers group has no pose or scale, so its stems, blooms and cores are
                // positioned in root units. Each loop index alternates sides and steps back 4
                // units along z.
                PartDefinition flowers = root.addOrReplaceChild("flowers", CubeListBuilder.create(), PartPose.ZERO);
                for (int i = 0; i < 3; i++) {
                    cube(flowers, "stem_" + i, 8, i % 2 == 0 ? -2F : 2F, 4F, i * 4F, 1F, 4F, 1F);
                    cube(flowers, "bloom_" + i, 0, i % 2 == 0 ? -2F : 2F, 3F, i * 4F, 5F, 1F, 5F);
                    cube(flowers, "core_" + i, 2, i % 2 == 0 ? -2F : 2F, 2.8F, i * 4F, 2F, 1F, 2F);
                }
            }
            case BOUND_SKELETON -> {
                PartDefinition head = cube(root, "head", 2, 0F, 1F, -0.7F, 8F, 8F, 8F); face(head, 8F, -2.1F);
                cube(head, "nose_cavity", 1, 0F, 2.2F, -2.1F, 0.45F, 0.7F, 0.15F);
                cube(root, "spine", 2, 0F, 9F, 0F, 2F, 10F, 2F);
                for (int i = 0; i < 3; i++) cube(root, "rib_" + i, 2, 0F, 10 + i * 3F, -0.7F, 8F, 1F, 4F);
                cube(root, "pelvis", 2, 0F, 18F, 0F, 6F, 2F, 3F);
                cube(root, "leg_0", 2, -2F, 20F, 0F, 2F, 4F, 2F); cube(root, "leg_1", 2, 2F, 20F, 0F, 2F, 4F, 2F);
                cube(root, "arm_0", 2, -5F, 9F, 0F, 2F, 11F, 2F); cube(root, "arm_1", 2, 5F, 9F, 0F, 2F, 11F, 2F);
            }
            case WHISPERER, LEAPLEAF -> {
                boolean leap = kind == BestiaryKind.LEAPLEAF;
                cube(root, "body", 8, 0F, leap ? 7F : 2F, 0F, leap ? 13F : 8F, leap ? 10F : 16F, 8F);
                PartDefinition head = cube(root, "head", 8, 0F, leap ? 3F : -6F, -1F, 8F, 8F, 7F);
                face(head, 8F, -2.1F);
                for (int i = 0; i < 4; i++) cube(root, "frond_" + i, 8, -4F + i * 2.7F,
                        leap ? 0F : -9F, 0F, 2F, 7F, 3F);
                cube(root, "leg_0", 6, -3F, 18F, 0F, 3F, 6F, 3F); cube(root, "leg_1", 6, 3F, 18F, 0F, 3F, 6F, 3F);
                cube(root, "arm_0", 8, -7F, leap ? 8F : 3F, 0F, 4F, 15F, 4F);
                cube(root, "arm_1", 8, 7F, leap ? 8F : 3F, 0F, 4F, 15F, 4F);
            }
            case REDSTONE_GOLEM, FIRST_STONE, FIRST_DIORITE, SQUALL_GOLEM -> {
                // The shared golem body uses tile 11, 10, 9 or 7 depending on kind, and only the
                // torso width is scaled: 18 x 1.1 = 19.8, or 16.2 for SQUALL_GOLEM.
                int tile = kind == BestiaryKind.REDSTONE_GOLEM ? 11
                        : kind == BestiaryKind.FIRST_DIORITE ? 10
                        : kind == BestiaryKind.SQUALL_GOLEM ? 9 : 7;
                float scale = kind == BestiaryKind.SQUALL_GOLEM ? 0.9F : 1.1F;
                cube(root, "body", tile, 0F, -8F, 0F, 18F * scale, 22F, 11F);
                PartDefinition head = cube(root, "head", tile, 0F, -18F, -1F, 11F, 10F, 9F); face(head, 11F, -2.1F);
                // For REDSTONE_GOLEM, the `face` eyes are replaced by same-named eye_l and eye_r
                // cubes at x = ±1. Each sits slightly in front of a wider socket, at z -2.27
                // against -2.14.
                if (kind == BestiaryKind.REDSTONE_GOLEM) for (int side : new int[]{-1, 1}) {
                    cube(head, "socket_" + side, 10, side, 0.9F, -2.14F, 1.5F, 1.5F, 0.2F);
                    cube(head, side < 0 ? "eye_l" : "eye_r", 11, side, 1.1F, -2.27F, 1.1F, 1.1F, 0.08F);
                }
                cube(root, "leg_0", tile, -5F, 14F, 0F, 6F, 10F, 7F); cube(root, "leg_1", tile, 5F, 14F, 0F, 6F, 10F, 7F);
                cube(root, "arm_0", tile, -13F, -8F, 0F, 7F, 27F, 8F); cube(root, "arm_1", tile, 13F, -8F, 0F, 7F, 27F, 8F);
                cube(root, "chest_core", kind == BestiaryKind.REDSTONE_GOLEM ? 11 : 15, 0F, -2F, -5.6F, 6F, 6F, 1F);
                if (kind == BestiaryKind.FIRST_DIORITE) for (int i = 0; i < 4; i++)
                    cube(root, "crest_" + i, 10, -6 + i * 4F, -26F, 1F, 3F, 9F, 5F);
                if (kind == BestiaryKind.SQUALL_GOLEM) {
                    cube(root, "fin_l", 5, -11F, -15F, 3F, 5F, 13F, 2F);
                    cube(root, "fin_r", 5, 11F, -15F, 3F, 5F, 13F, 2F);
                }
            }
            case COBBLESTONE_GOLEM, PLANK_GOLEM, MOSSY_GOLEM, GRINDSTONE_GOLEM -> {
                int tile = kind == BestiaryKind.PLANK_GOLEM ? 6 : kind == BestiaryKind.MOSSY_GOLEM ? 8 : 7;
                cube(root, "body", tile, 0F, 12F, 0F, 10F, 8F, 8F);
                PartDefinition head = cube(root, "head", tile, 0F, 7F, -1F, 9F, 6F, 7F); face(head, 9F, -2.1F);
                cube(root, "leg_0", tile, -3F, 20F, 0F, 4F, 4F, 5F); cube(root, "leg_1", tile, 3F, 20F, 0F, 4F, 4F, 5F);
                cube(root, "arm_0", tile, -6.5F, 13F, 0F, 4F, 8F, 5F); cube(root, "arm_1", tile, 6.5F, 13F, 0F, 4F, 8F, 5F);
                if (kind == BestiaryKind.PLANK_GOLEM) cube(head, "barrel", 1, 0F, 1.5F, -3.8F, 3F, 3F, 6F);
                if (kind == BestiaryKind.MOSSY_GOLEM) cube(root, "water_core", 5, 0F, 14F, -4.1F, 5F, 4F, 1F);
                if (kind == BestiaryKind.GRINDSTONE_GOLEM) cube(root, "wheel", 7, 0F, 14F, 0F, 7F, 8F, 9F);
            }
            case REGAL_TIGER -> {
                cube(root, "body", 12, 0F, 10F, 1F, 10F, 7F, 16F);
                PartDefinition head = cube(root, "head", 12, 0F, 6F, -8F, 8F, 8F, 7F); face(head, 8F, -2.1F);
                cube(head, "muzzle", 2, 0F, 2.1F, -2.6F, 5F, 3F, 3F);
                cube(head, "ear_l", 12, -1.6F, -1F, 0F, 2F, 2.5F, 1.5F);
                cube(head, "ear_r", 12, 1.6F, -1F, 0F, 2F, 2.5F, 1.5F);
                for (int i = 0; i < 4; i++) cube(root, "leg_" + i, 12, i % 2 == 0 ? -3.5F : 3.5F, 17F,
                        i < 2 ? -3.5F : 7F, 3F, 7F, 3F);
                cube(root, "tail", 12, 0F, 12F, 12F, 2F, 2F, 10F);
            }
            case BRILLIANT_BEETLE, SNARELING -> {
                int tile = kind == BestiaryKind.SNARELING ? 4 : 13;
                cube(root, "body", tile, 0F, 12F, 1F, 15F, 8F, 15F);
                PartDefinition head = cube(root, "head", tile, 0F, 13F, -8F, 8F, 5F, 7F); face(head, 8F, -2.1F);
                // Six legs alternate sides at x = ±9, with i / 2 stepping z through -4, 1 and 6.
                for (int i = 0; i < 6; i++) cube(root, "leg_" + i, 1, i % 2 == 0 ? -9F : 9F, 21F, i / 2 * 5F - 4F, 6F, 3F, 2F);
                cube(root, "case_l", tile, -3.9F, 9F, 2F, 7.5F, 4F, 14F);
                cube(root, "case_r", tile, 3.9F, 9F, 2F, 7.5F, 4F, 14F);
                cube(head, "antenna_l", 1, -1.5F, -3F, -1F, 1F, 5F, 1F);
                cube(head, "antenna_r", 1, 1.5F, -3F, -1F, 1F, 5F, 1F);
            }
            case CLANGER -> {
                humanoid(root, 14, 14, false);
                cube(root, "snout", 14, 0F, 5F, -5.1F, 5F, 3F, 3F);
                cube(root, "ear_l", 14, -5F, 2F, 0F, 3F, 3F, 2F);
                cube(root, "ear_r", 14, 5F, 2F, 0F, 3F, 3F, 2F);
                // The lookup relies on `humanoid` having already created arm_0 and arm_1. Each arm
                // is scaled (0.75, 2.75, 0.75), so the cymbal works out to 7x7x1 in root units.
                // Its top sits 7 units down the arm at z -3, with x at ±0.5. The y value 2.5454545
                // is 7 / 2.75.
                for (int side = 0; side < 2; side++) {
                    PartDefinition arm = root.getChild("arm_" + side);
                    // offsets are divided by the arm's scale so they stay in unscaled units
                    cube(arm, side == 0 ? "cymbal_l" : "cymbal_r", 15, (side == 0 ? -0.5F : 0.5F) / 0.75F,
                            2.5454545F, -4F, 9.333333F, 2.5454545F, 1.3333334F);
                }
            }
            // All other kinds are built by `CanonicalMeshes`, on the same root that may already
            // hold the empty head group.
            default -> CanonicalMeshes.build(root, kind);
        }
        // The 64x64 size must match the 1/64 inset used in `refineMaterialUv` and the 16-pixel
        // tile offsets used by `cube`.
        return LayerDefinition.create(mesh, 64, 64);
    }

}
