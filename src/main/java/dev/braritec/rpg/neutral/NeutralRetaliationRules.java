/*
 * Decides whether a hit should make a neutral mob retaliate, using only flags already computed by
 * the caller.
 */
package dev.braritec.rpg.neutral;

public final class NeutralRetaliationRules {
    private NeutralRetaliationRules() {
    }

    /**
     * Indica si un golpe recibido debe provocar al mob neutral.
     */
    public static boolean shouldProvoke(
            boolean recognizedNeutral,
            boolean alive,
            boolean blocked,
            float acceptedDamage,
            boolean noAngerDamage,
            boolean canAttack
    ) {
        // Every condition must hold. A blocked hit, a hit that deals 0 damage or a no-anger damage
        // source never provokes.
        return recognizedNeutral
                && alive
                && !blocked
                && acceptedDamage > 0.0F
                && !noAngerDamage
                && canAttack;
    }
}
