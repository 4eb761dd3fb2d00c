/*
 * Lists the companion behaviour modes, each saved by its lowercase serialized name through the
 * codec.
 */
package dev.braritec.rpg.companion;

import com.mojang.serialization.Codec;

import net.minecraft.util.StringRepresentable;

public enum CompanionMode implements StringRepresentable {
    DEFENDER("defender"),
    PASSIVE("passive"),
    STAY("stay"),
    PATROL("patrol"),
    RETREAT("retreat"),
    WANDER("wander");

    public static final Codec<CompanionMode> CODEC = StringRepresentable.fromEnum(CompanionMode::values);
    private final String id;
    CompanionMode(String id) { this.id = id; }
    @Override public String getSerializedName() { return id; }
    /**
     * Cycles in declaration order and wraps around, so WANDER is followed by DEFENDER.
     */
    public CompanionMode next() { return values()[(ordinal() + 1) % values().length]; }
}
