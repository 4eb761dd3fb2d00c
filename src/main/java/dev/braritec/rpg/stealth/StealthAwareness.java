/*
 * Ordered escalation stages that stage() returns for a suspicion value.
 */
package dev.braritec.rpg.stealth;

public enum StealthAwareness {
    UNAWARE,
    SUSPICIOUS,
    INVESTIGATING,
    DETECTED
}
