/*
 * Fixed table of legends items. Each constant has a registry id, a station value, a cost and a
 * cooldown. LegendsItem divides the cooldown by 20 for display.
 */
package dev.braritec.rpg.industry.legends;

public enum LegendsKind {
    BANNER("banner_of_courage", 7, 1, 240),
    LUTE("legendary_lute", 3, 1, 120),
    CREATION("flames_of_creation", 5, 2, 1200),
    CARPENTER("carpenter_kit", 4, 1, 200),
    MASON("masonry_seal", 5, 1, 120),
    RAMP("ramp_blueprint", 4, 1, 120),
    CURE("cure_netherrack", 4, 1, 120),
    LENS("spyglass_overlook", 3, 0, 10),
    SATCHEL("allay_satchel", 3, 1, 120),
    NIGHT("night_beacon", 5, 1, 600);

    public final String id;
    public final int station;
    public final int cost;
    public final int cooldown;

    LegendsKind(String raw, int station, int cost, int cooldown) {
        // The id gets a "legends_" prefix, so BANNER becomes "legends_banner_of_courage".
        // LegendsItem uses that id for its properties and its tooltip keys.
        this.id = "legends_" + raw;
        this.station = station;
        this.cost = cost;
        this.cooldown = cooldown;
    }

    public static final int MAX_ALLAYS = 3, LEASE_TICKS = 400, MAX_LEASES = 64;
}
