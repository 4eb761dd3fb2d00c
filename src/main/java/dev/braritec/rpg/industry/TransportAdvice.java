/*
 * Translates a raw transport machine state string into an ActionStatus by choosing a category and
 * a short advice code, and passes the caller's reason text through unchanged.
 */
package dev.braritec.rpg.industry;

import dev.braritec.rpg.industry.ui.ActionStatus;

import net.minecraft.network.chat.Component;

/** Maps transport machine states to action-specific user explanations. */
public final class TransportAdvice {
    public static ActionStatus observed(String raw, Component reason) {
        // These defaults stand for every case that only assigns a code, so materials, output,
        // route, destination, recovery and context all stay INTERVENTION.
        ActionStatus.Category category = ActionStatus.Category.INTERVENTION;
        String code = "route";
        // A null state is switched as the empty string, so it falls to the default branch.
        switch (raw == null ? "" : raw) {
            case "ready", "return_ready", "ok", "sailing" -> {
                category = ActionStatus.Category.WORKING;
                code = "working";
            }
            case "anchored", "reserved", "checkpoint", "waiting", "stock_satisfied", "source_reserve" -> {
                category = ActionStatus.Category.WAITING;
                code = "waiting";
            }
            case "source_signal", "destination_signal" -> {
                category = ActionStatus.Category.WAITING;
                code = "signal";
            }
            case "viewers" -> {
                category = ActionStatus.Category.WAITING;
                code = "waiting";
            }
            // These map to the same UNKNOWN/unobserved pair as an unrecognised state.
            case "loaded", "unloaded", "station_unloaded_or_changed", "path_pending", "authority" -> {
                category = ActionStatus.Category.UNKNOWN;
                code = "unobserved";
            }
            case "captain", "outsider", "permission", "denied" -> {
                category = ActionStatus.Category.UNAUTHORIZED;
                code = "permission";
            }
            case "fuel_missing", "source_missing", "source_supply" -> code = "materials";
            case "destination_full" -> code = "output";
            case "destination_supply", "rail_supply" -> code = "materials";
            // Paused keeps its own code while still reporting WAITING.
            case "paused" -> { category = ActionStatus.Category.WAITING; code = "paused"; }
            case "obstacle", "land", "gang_stow_first" -> code = "route";
            case "seats", "size", "hull", "cargo", "water", "unsupported", "wreck" -> code = "destination";
            case "loading", "unloading", "travelling", "returning" -> {
                code = "working"; category = ActionStatus.Category.WORKING;
            }
            case "io" -> code = "recovery";
            case "pilot" -> code = "context";
            // Unlisted states, including the empty string from null, report UNKNOWN/unobserved, so
            // an unmapped state is never shown as needing intervention.
            default -> { category = ActionStatus.Category.UNKNOWN; code = "unobserved"; }
        }
        return new ActionStatus(category, code, reason);
    }

    private TransportAdvice() {}
}
