/*
 * Pure decision table for an attack between two players: given validity and both protection flags,
 * it says whether damage goes through and whether the attacker loses protection. For example, a
 * protected attacker hitting an unprotected victim gives forfeit=true and allow=true. A protected
 * victim gives allow=false and forfeit=false, whatever the attacker's state.
 */
package dev.braritec.rpg.pvp;

/** Closed decision table used before allowing damage or irreversible attacker consequences. */
public final class NewPlayerPvpProtectionPolicy {
    private NewPlayerPvpProtectionPolicy() {
    }

    public static Decision evaluate(
            boolean validPlayerAttack,
            boolean attackerProtected,
            boolean victimProtected
    ) {
        if (!validPlayerAttack) {
            return Decision.ALLOW_WITHOUT_FORFEIT;
        }
        // Forfeit needs allowDamage, so a blocked attack can never cost the attacker protection.
        boolean allowDamage = !victimProtected;
        boolean forfeitAttacker = attackerProtected && allowDamage;
        return new Decision(forfeitAttacker, allowDamage);
    }

    public record Decision(boolean forfeitAttacker, boolean allowDamage) {
        private static final Decision ALLOW_WITHOUT_FORFEIT = new Decision(false, true);

        /**
         * Enforces the same rule for any Decision built elsewhere: forfeit without damage is
         * rejected.
         */
        public Decision {
            if (forfeitAttacker && !allowDamage) {
                throw new IllegalArgumentException("A rejected PvP action cannot forfeit protection");
            }
        }
    }
}
