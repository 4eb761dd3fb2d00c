/*
 * Pure decision rules for the beacon protection screen, taking a snapshot or plain flags and
 * returning whether to prompt for a code, allow editing or submitting it, or refresh integrity.
 */
package dev.braritec.rpg.territory;

public final class BeaconProtectionUiPolicy {
    public static final int INTEGRITY_REFRESH_TICKS = 20;

    private BeaconProtectionUiPolicy() {
    }

    public static boolean shouldOpenCodePrompt(BeaconProtectionSnapshot snapshot) {
        return snapshot != null && snapshot.active() && !snapshot.authorized() && snapshot.codeActive();
    }

    public static boolean codeEditable(boolean active, boolean owner, boolean codeActive, boolean blocked) {
        // Editing is blocked while the player is blocked; otherwise it is allowed on an inactive
        // beacon, for the owner, or when a code is active. Example: active, non-owner, no code,
        // not blocked gives false.
        return !blocked && (!active || owner || codeActive);
    }

    public static boolean codeSubmittable(boolean active, boolean owner, boolean codeActive,
            boolean blocked, String code) {
        return active && codeEditable(active, owner, codeActive, blocked) && BeaconCodeRules.validCode(code);
    }

    /**
     * Only owners refresh, and only once at least 20 ticks have passed since the last refresh.
     */
    public static boolean shouldRefreshIntegrity(boolean owner, int elapsedTicks) {
        return owner && elapsedTicks >= INTEGRITY_REFRESH_TICKS;
    }
}
