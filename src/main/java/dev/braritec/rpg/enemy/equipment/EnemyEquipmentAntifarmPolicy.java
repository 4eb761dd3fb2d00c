/*
 * Decides whether a kill may drop the gear an enemy was generated with. Mobs from spawners and
 * trial spawners never drop it, a kill without a credited player never does, and a player who has
 * already killed maxPerSpecies of the same species inside the credit window gets no more until
 * older kills leave the window. The repeated count excludes the current kill.
 */
package dev.braritec.rpg.enemy.equipment;

public final class EnemyEquipmentAntifarmPolicy {
    public enum Decision {
        ALLOWED(true),
        NO_PLAYER(false),
        SPAWNER_OR_TRIAL(false),
        REPEATED_SPECIES(false);

        private final boolean allowsGeneratedEquipment;

        Decision(boolean allowsGeneratedEquipment) {
            this.allowsGeneratedEquipment = allowsGeneratedEquipment;
        }

        public boolean allowsGeneratedEquipment() {
            return allowsGeneratedEquipment;
        }
    }

    private EnemyEquipmentAntifarmPolicy() {
    }

    /**
     * Checked in order: player, spawner, repetition. With a limit of 3, counts 0 to 2 are allowed
     * and 3 is refused; a limit below 1 is treated as 1.
     */
    public static Decision evaluate(boolean hasPlayer, boolean spawnerLike, int repeatedCount, int maxPerSpecies) {
        if (!hasPlayer) return Decision.NO_PLAYER;
        if (spawnerLike) return Decision.SPAWNER_OR_TRIAL;
        return repeatedCount >= Math.max(1, maxPerSpecies) ? Decision.REPEATED_SPECIES : Decision.ALLOWED;
    }
}
