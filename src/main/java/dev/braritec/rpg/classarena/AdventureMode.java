/*
 * Lists each adventure mode with a short id, a display label and a minimum and maximum player
 * count. The predicate methods sort modes by the kind of arena they need, and find maps an id back
 * to its constant.
 */
package dev.braritec.rpg.classarena;

public enum AdventureMode {
    SIEGE("asedio", "Asedio de fortalezas", 4, 12),
    DUNGEON("mazmorras", "Mazmorras cooperativas", 1, 4),
    DUO("parejas", "Arena 2v2", 4, 4),
    TRIO("trios", "Arena 3v3", 6, 6),
    CAPTURE("captura", "Captura de la reliquia", 4, 12),
    DOMINATION("dominio", "Dominación", 4, 12),
    SKYWARS("skywars", "SkyWars", 2, 8),
    PARKOUR("parkour", "Parkour", 1, 1),
    RACE("carreras", "Carreras", 2, 8),
    INTRIGUE("intriga", "Conspiración del Santuario", 4, 10),
    BUILDERS("constructores", "Certamen de constructores", 2, 4),
    HIDEOUTS("escondites", "Escondites encantados", 2, 10),
    FAIR("feria", "Feria de Forest", 2, 4),
    CALAMITIES("calamidades", "Calamidades del reino", 1, 12),
    DROPPER("descenso", "Descenso al abismo", 1, 8),
    DISPATCH("despacho", "Despacho de cargas", 1, 4),
    WORKSHOP("taller", "Taller contrarreloj", 1, 4),
    CARAVAN("caravana", "La caravana del umbral", 1, 4);

    public final String id, label;
    /**
     * For example, PARKOUR allows exactly 1 player and TRIO exactly 6, while SIEGE allows 4 to 12.
     */
    public final int minimum, maximum;

    AdventureMode(String id, String label, int minimum, int maximum) {
        this.id = id;
        this.label = label;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public boolean jumping() {
        return this == PARKOUR || this == RACE;
    }

    public boolean building() {
        return this == SIEGE || this == SKYWARS || this == BUILDERS || this == FAIR;
    }

    /**
     * The list names only five modes, but FeriaLivingProjects.supports can mark other modes as
     * fair too, so this result is not fixed by the list alone.
     */
    public boolean fair() {
        return this == BUILDERS || this == HIDEOUTS || this == FAIR || this == CALAMITIES || this == DROPPER || FeriaLivingProjects.supports(this);
    }

    public boolean cooperative() {
        return this == DUNGEON;
    }

    /**
     * Scans every constant in order. An unknown id, or a null one (equals(null) is false), returns
     * null instead of throwing.
     */
    public static AdventureMode find(String id) {
        for (AdventureMode m : values()) if (m.id.equals(id)) return m;
        return null;
    }
}
