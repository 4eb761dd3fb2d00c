/*
 * Decides whether a bestiary kind may spawn naturally at a spot, given its dimension, biome,
 * height and structure name. Unknown definitions, bosses, constructs and "_encounter" habitats
 * never qualify. Each dimension accepts a fixed set of habitat names, and any habitat it does not
 * list is rejected. Height bounds are strict, so a highland kind at y = 90 is refused.
 */
package dev.braritec.rpg.creature.bestiary;

/** Natural-spawn targets that reuse existing structure, dimension, biome, and depth facts. */
public final class CanonicalHabitats {
    public static boolean natural(BestiaryKind kind, String dim, String biome, int y, int sea, String structure) {
        CanonicalBestiary.Definition d = CanonicalBestiary.of(kind);
        if (d == null || d.boss() || kind.role == BestiaryKind.Role.CONSTRUCT || d.habitat().endsWith("_encounter")) return false;
        if (dim.equals("the_nether")) return switch (d.habitat()) {
            case "nether_fungus" -> biome.equals("crimson_forest");
            case "fortress" -> structure.equals("fortress");
            case "nether_patrol" -> structure.equals("bastion_remnant");
            default -> false;
        };
        if (dim.equals("the_end")) return switch (d.habitat()) {
            case "enriched_end" -> biome.equals("progress_void_embers");
            case "end_city" -> structure.equals("end_city");
            // sculk_end needs both the end_city structure and the biome at once.
            case "sculk_end" -> structure.equals("end_city") && biome.equals("progress_void_embers");
            default -> false;
        };
        if (!dim.equals("overworld")) return false;
        return switch (d.habitat()) {
            case "highland" -> y > 90 && (biome.equals("progress_limestone_highlands") || biome.contains("peaks") || biome.contains("windswept"));
            case "forest" -> biome.equals("progress_elder_oak_woods") || biome.contains("taiga");
            case "forest_cave" -> y < 32 && (biome.contains("cave") || structure.contains("mineshaft"));
            case "illager" -> structure.equals("mansion") || structure.equals("pillager_outpost");
            case "jungle" -> biome.contains("jungle");
            case "crypt" -> y < 20 && structure.contains("mineshaft");
            case "cave" -> y < 32 && structure.contains("mineshaft");
            case "frozen" -> y > 75 && (biome.equals("grove") || biome.equals("snowy_slopes") || biome.contains("frozen_peaks"));
            case "marsh" -> biome.equals("progress_reed_marshes") || biome.equals("swamp") || biome.equals("mangrove_swamp");
            default -> false;
        };
    }
    private CanonicalHabitats() { }
}
