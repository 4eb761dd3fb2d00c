/*
 * Picks how a connecting client's registries are handled from four capability flags, checked in a
 * fixed priority order.
 */
package dev.braritec.rpg.network;

public final class RegistryClientAdmission {
    public enum Route { NAMED_MAP, FABRIC_SYNC, VERIFIED_BEDROCK, REJECT }

    private RegistryClientAdmission() {}

    public static Route route(boolean namedMap, boolean fabricSync, boolean forestProtocol,
            boolean verifiedBedrock) {
        if (namedMap) return Route.NAMED_MAP;
        // Fabric sync alone is not enough: with fabricSync true but forestProtocol false, the
        // result falls through to the bedrock check and otherwise REJECT.
        if (fabricSync && forestProtocol) return Route.FABRIC_SYNC;
        return verifiedBedrock ? Route.VERIFIED_BEDROCK : Route.REJECT;
    }
}
