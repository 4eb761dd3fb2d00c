/*
 * Holds one replaceable routing function that answers JAVA for every player until install() swaps
 * it; route() applies it and turns any failure or null answer into REJECT_BEDROCK.
 */
package dev.braritec.rpg.resourcepack;

import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;

/** Decides how a player's pack is admitted; rejects Bedrock whenever the installed adapter fails. */
public final class BedrockPackAdmission {
    public enum Route { JAVA, VERIFIED_BEDROCK, REJECT_BEDROCK }

    private static volatile Function<UUID, Route> adapter = id -> Route.JAVA;

    private BedrockPackAdmission() {}

    public static void install(Function<UUID, Route> trustedServerAdapter) {
        adapter = Objects.requireNonNull(trustedServerAdapter);
    }

    public static Route route(UUID id) {
        // requireNonNull makes a null route throw, so it lands in the catch like any other
        // failure.
        try { return Objects.requireNonNull(adapter.apply(id)); }
        catch (RuntimeException | LinkageError unavailable) { return Route.REJECT_BEDROCK; }
    }
}
