/*
 * Holds the four overlay ids for one entity; the compact constructor turns null into an empty
 * string, so empty() and the layer's isEmpty checks never see null.
 */
package dev.braritec.rpg.client.visual;

public record RpgEntityVisualState(String bossId, String encounterId, String formationId, String mountId) {
    public static final RpgEntityVisualState EMPTY = new RpgEntityVisualState("", "", "", "");
    public RpgEntityVisualState { bossId = safe(bossId); encounterId = safe(encounterId); formationId = safe(formationId); mountId = safe(mountId); }
    public boolean empty() { return bossId.isEmpty() && encounterId.isEmpty() && formationId.isEmpty() && mountId.isEmpty(); }
    private static String safe(String value) { return value == null ? "" : value; }
}
