/*
 * Lists the requests the beacon protection screens can send for one beacon: a read-only QUERY for
 * a fresh snapshot, the claim actions (create, maintain, code-lock set/use/disable, deauthorize one
 * player or everyone) and the two defender actions. The value field of the request is read as a
 * code, a UUID or an entity id depending on the constant. The declaration order doubles as the
 * wire id.
 */
package dev.braritec.rpg.territory;

public enum BeaconProtectionAction {
    QUERY,
    CLAIM,
    MAINTAIN,
    SET_CODE,
    USE_CODE,
    DISABLE_CODE,
    DEAUTHORIZE,
    DEAUTHORIZE_ALL,
    REMOVE_DEFENDER_POST,
    CYCLE_DEFENDER_ORDER;

    /**
     * Reverses ordinal(): id 0 gives QUERY and id 9 gives CYCLE_DEFENDER_ORDER, while a negative
     * or too-large id throws rather than indexing out of bounds, so the payload fails to decode.
     */
    public static BeaconProtectionAction byId(int id) {
        BeaconProtectionAction[] values = values();
        if (id < 0 || id >= values.length) throw new IllegalArgumentException("Invalid beacon protection action");
        return values[id];
    }
}
