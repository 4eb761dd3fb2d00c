/*
 * Ordered list of troop orders; the baton tier each order needs is its position plus one, so
 * FOLLOW needs 1 and CEASE_FIRE needs 11.
 */
package dev.braritec.rpg.industry;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** Troop orders, each unlocked by a baton tier. */
public enum TroopCommand {
    FOLLOW, WAIT, DEFEND, PATROL, RETREAT, WANDER, GROUP, RALLY, FOCUS, FORMATION, CEASE_FIRE;

    public String id() { return name().toLowerCase(Locale.ROOT); }
    public int tier() { return ordinal() + 1; }
    public Component title() { return Component.translatable("command.braritec_rpg." + id()); }
}
