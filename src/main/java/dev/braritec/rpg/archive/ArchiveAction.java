/*
 * Archive request kinds; each constant travels as its ordinal, so their order matters.
 */
package dev.braritec.rpg.archive;

public enum ArchiveAction {
    REFRESH, WITHDRAW_STACK, WITHDRAW_ONE, DEPOSIT_PLAYER_SLOT, OPEN_CRAFTING
}
