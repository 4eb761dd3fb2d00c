/*
 * Maps biomes to seven caravan regions and caches each trader's region on the trader itself.
 * classify turns a biome path into a table index by substring tests. region classifies the
 * trader's biome once and stores the result through Holder. offers builds one trade spec for each
 * decoration of that region.
 */
package dev.braritec.rpg.settlement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

/** Region table and biome classification for wandering traders. */
public final class WanderingVisit {
    public record Region(String key, String supply, int quantity, List<String> decorations) {}

    public static final List<Region> REGIONS = List.of(
            new Region("meadow", "wheat", 16, List.of("allium", "azure_bluet", "pink_petals")),
            new Region("forest", "oak_log", 8, List.of("spore_blossom", "small_dripleaf", "hanging_roots")),
            new Region("arid", "sand", 24, List.of("dead_bush", "chiseled_red_sandstone", "orange_glazed_terracotta")),
            new Region("wetland", "clay_ball", 16, List.of("lily_pad", "blue_orchid", "big_dripleaf")),
            new Region("coast", "kelp", 24, List.of("tube_coral_block", "brain_coral_block", "sea_pickle")),
            new Region("cold", "spruce_log", 8, List.of("fern", "large_fern", "podzol")),
            new Region("pale", "white_wool", 8, List.of("pale_oak_sapling", "pale_moss_block", "pale_moss_carpet")));

    /**
     * Tests run in order and the first match wins, so snowy_beach and frozen_ocean count as coast
     * (4) rather than cold, and plains or any unmatched path falls back to meadow (0).
     */
    public static int classify(String biome) {
        if (biome.contains("pale_garden")) return 6;
        if (biome.contains("swamp")) return 3;
        if (biome.contains("ocean") || biome.contains("beach")) return 4;
        if (biome.contains("snow") || biome.contains("frozen") || biome.contains("ice")
                || biome.contains("taiga") || biome.contains("peak") || biome.contains("grove")) return 5;
        if (biome.contains("desert") || biome.contains("badlands") || biome.contains("savanna")) return 2;
        if (biome.contains("forest") || biome.contains("jungle") || biome.contains("lush")) return 1;
        return 0;
    }

    public static int region(WanderingTrader trader) {
        // The cast needs every WanderingTrader to implement Holder, otherwise it throws
        // ClassCastException.
        Holder holder = (Holder) trader;
        int id = holder.forest$region();
        // An out-of-range cached value makes the code classify the biome under the trader now; the
        // result is stored, so later calls keep that region even after the trader walks elsewhere.
        if (id < 0 || id >= REGIONS.size()) {
            String biome = trader.level().getBiome(trader.blockPosition()).unwrapKey().orElseThrow().identifier().getPath();
            id = classify(biome);
            holder.forest$region(id);
        }
        return id;
    }

    public static List<CivicTrades.Spec> offers(WanderingTrader trader) {
        int id = region(trader);
        Region region = REGIONS.get(id);
        ArrayList<CivicTrades.Spec> specs = new ArrayList<>();
        for (int index = 0; index < region.decorations().size(); index++) {
            // Specs are keyed like regional/meadow/0, and the third argument rises by 2 per
            // decoration, giving 4, 6 and 8.
            specs.add(new CivicTrades.Spec("regional/" + region.key() + "/" + index, "emerald",
                    4 + index * 2, "", 0, region.decorations().get(index), 2, 1, 0, 2, "", 1));
        }
        return List.copyOf(specs);
    }

    /** Region index cached on each wandering trader; out-of-range values mean not yet classified. */
    public interface Holder {
        int forest$region();

        void forest$region(int region);
    }

    private WanderingVisit() {}
}
