/*
 * Sorts terrain blocks by registry path into a blend domain with a representative tint, then uses
 * that to recolour quad vertices near block edges. A caller computes one transitionTint for each
 * face edge, in the order planeEdge numbers them, and passes those four tints to blendVertexColor
 * for every vertex. vertexTouchesEdge decides which of the tints reach that vertex. BlockState
 * lookups are memoised per Block in a shared concurrent map, while the String overload resolves
 * its profiles on every call.
 */
package dev.braritec.rpg.visual;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Colour transitions between neighbouring terrain blocks.
 *
 * <p>Blocks of the same domain (cave, surface or nether) blend towards the neighbour's material
 * tint near the shared face edge; vertices away from the edges keep their original colour.</p>
 */
public final class TerrainBlendRules {
    /**
     * Shares the value -1 with WHITE, which is opaque white in ARGB. A profile tint must therefore
     * never be pure white, or it would read as no tint.
     */
    public static final int NO_TINT = -1;

    private static final int WHITE = -1;
    /**
     * A coordinate within 0.125 of the low or high boundary counts as touching that side's edge.
     */
    private static final float LOW_EDGE = 0.125f;
    private static final float HIGH_EDGE = 0.875f;
    private static final Profile NONE = new Profile(Domain.NONE, WHITE);
    /**
     * Keyed by Block, so every state of a block shares one profile. NONE results are cached too,
     * so a non-terrain block resolves only once.
     */
    private static final Map<Block, Profile> PROFILE_CACHE = new ConcurrentHashMap<>();

    private TerrainBlendRules() {
    }

    public static boolean isEligible(BlockState state) {
        return state != null && profile(state).domain() != Domain.NONE;
    }

    public static int transitionTint(BlockState current, BlockState neighbour) {
        if (current == null || neighbour == null || current.getBlock() == neighbour.getBlock()) return NO_TINT;
        Profile edge = profile(current);
        Profile centre = profile(neighbour);
        // Both blocks must share a domain other than NONE, and the result is the neighbour's tint.
        // Stone beside deepslate (both cave) gets the deepslate tint, while stone beside dirt
        // (cave and surface) gets NO_TINT.
        return compatible(edge, centre) ? centre.tint() : NO_TINT;
    }

    public static int transitionTint(String currentId, String neighbourId) {
        if (currentId == null || neighbourId == null || currentId.equals(neighbourId)) return NO_TINT;
        Profile edge = profile(currentId);
        Profile centre = profile(neighbourId);
        return compatible(edge, centre) ? centre.tint() : NO_TINT;
    }

    /** The edge of the face plane with the given index (0-3 in quad order). */
    public static Direction planeEdge(Direction face, int index) {
        if (face == null || index < 0 || index > 3) throw new IllegalArgumentException("Invalid face edge");
        // The four edges run around the face in a fixed cycle. blendVertexColor reads
        // neighbourEdgeTints in this same index order, so changing the mapping moves tints onto
        // different edges.
        return switch (face.getAxis()) {
            case X -> switch (index) {
                case 0 -> Direction.UP;
                case 1 -> Direction.SOUTH;
                case 2 -> Direction.DOWN;
                default -> Direction.NORTH;
            };
            case Y -> switch (index) {
                case 0 -> Direction.NORTH;
                case 1 -> Direction.EAST;
                case 2 -> Direction.SOUTH;
                default -> Direction.WEST;
            };
            case Z -> switch (index) {
                case 0 -> Direction.UP;
                case 1 -> Direction.EAST;
                case 2 -> Direction.DOWN;
                default -> Direction.WEST;
            };
        };
    }

    public static boolean vertexTouchesEdge(Direction edge, float x, float y, float z) {
        // Each edge tests a single coordinate, so a corner vertex can touch two edges of its face
        // at once.
        return switch (edge) {
            case WEST -> x <= LOW_EDGE;
            case EAST -> x >= HIGH_EDGE;
            case DOWN -> y <= LOW_EDGE;
            case UP -> y >= HIGH_EDGE;
            case NORTH -> z <= LOW_EDGE;
            case SOUTH -> z >= HIGH_EDGE;
        };
    }

    /**
     * @param neighbourEdgeTints gradient tint for each face edge in quad order, or
     * {@link #NO_TINT}.
     */
    public static int blendVertexColor(int original, TerrainBlendMode mode, Direction face, float x, float y, float z,
            int[] neighbourEdgeTints) {
        // OFF, missing inputs or fewer than four tints return the colour untouched.
        if (mode == null || mode == TerrainBlendMode.OFF || face == null
                || neighbourEdgeTints == null || neighbourEdgeTints.length < 4) return original;

        int red = 0, green = 0, blue = 0, contributors = 0;
        // Averages the tints of the edges this vertex touches. For example, touched red channels
        // of 200 and 150 give red 175, using integer division. A vertex that touches no tinted
        // edge keeps its exact colour.
        for (int edge = 0; edge < 4; edge++) {
            int tint = neighbourEdgeTints[edge];
            if (tint == NO_TINT || !vertexTouchesEdge(planeEdge(face, edge), x, y, z)) continue;
            red += ARGB.red(tint);
            green += ARGB.green(tint);
            blue += ARGB.blue(tint);
            contributors++;
        }
        if (contributors == 0) return original;

        int blended = ARGB.color(255, red / contributors, green / contributors, blue / contributors);
        // Lerps from white towards the averaged tint by the mode's strength, then multiplies the
        // original colour by the result, so a larger strength pulls the vertex further towards the
        // neighbour's tint.
        return ARGB.multiply(original, ARGB.srgbLerp(mode.strength(), WHITE, blended));
    }

    private static boolean compatible(Profile edge, Profile centre) {
        return edge.domain() != Domain.NONE && edge.domain() == centre.domain();
    }

    private static Profile profile(BlockState state) {
        // The mapping function calls only profile(String), which never touches the map, so
        // computeIfAbsent is not re-entered. A null registry key gives NONE.
        return PROFILE_CACHE.computeIfAbsent(state.getBlock(), block -> {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            return id == null ? NONE : profile(id.toString());
        });
    }

    private static Profile profile(String id) {
        // Only the text after the first colon is matched, so any namespace with path stone gets
        // the stone profile. An id without a colon is matched whole.
        int separator = id.indexOf(':');
        String path = separator >= 0 ? id.substring(separator + 1) : id;
        return switch (path) {
            case "stone" -> cave(0xFFD2D2D2);
            case "deepslate" -> cave(0xFF9A9DA2);
            case "tuff" -> cave(0xFFB5B6AA);
            case "calcite" -> cave(0xFFE3DFD5);
            case "dripstone_block" -> cave(0xFFC8A990);
            case "granite" -> cave(0xFFD1A28E);
            case "diorite" -> cave(0xFFE1DED6);
            case "andesite" -> cave(0xFFC5C5C2);
            case "smooth_basalt" -> cave(0xFF9FA1A3);
            case "grass_block" -> surface(0xFFC5D8B0);
            case "dirt" -> surface(0xFFD2AF89);
            case "coarse_dirt" -> surface(0xFFC39D77);
            case "rooted_dirt" -> surface(0xFFC4A37D);
            case "podzol" -> surface(0xFFB68F69);
            case "mycelium" -> surface(0xFFC2AFC0);
            case "dirt_path" -> surface(0xFFDAB778);
            case "gravel" -> surface(0xFFCBC7BE);
            case "mud" -> surface(0xFFAEA6A0);
            case "moss_block" -> surface(0xFFAFC69C);
            case "pale_moss_block" -> surface(0xFFC9C7B1);
            case "netherrack" -> nether(0xFFC18585);
            case "ancient_debris" -> nether(0xFFB08F80);
            case "gilded_blackstone" -> nether(0xFFA69890);
            default -> ore(path);
        };
    }

    private static Profile ore(String path) {
        // Checks run in this order, so nether_ ores get the nether domain with the netherrack
        // tint, and deepslate_ ores get the deepslate tint. Of the remaining _ore paths,
        // rock_salt_ore gets the calcite tint and all others get the stone tint, all in the cave
        // domain.
        if (!path.endsWith("_ore")) return NONE;
        if (path.startsWith("nether_")) return nether(0xFFC18585);
        if (path.startsWith("deepslate_")) return cave(0xFF9A9DA2);
        if (path.equals("rock_salt_ore")) return cave(0xFFE3DFD5);
        return cave(0xFFD2D2D2);
    }

    private static Profile cave(int tint) {
        return new Profile(Domain.CAVE, tint);
    }

    private static Profile nether(int tint) {
        return new Profile(Domain.NETHER, tint);
    }

    private static Profile surface(int tint) {
        return new Profile(Domain.SURFACE, tint);
    }

    private enum Domain {
        NONE,
        CAVE,
        NETHER,
        SURFACE
    }

    private record Profile(Domain domain, int tint) {
    }
}
