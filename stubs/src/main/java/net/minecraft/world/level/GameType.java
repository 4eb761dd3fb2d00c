// Stand-in for Minecraft's net.minecraft.world.level.GameType: the game modes with their ids and names.
package net.minecraft.world.level;

import java.util.Locale;
import net.minecraft.util.StringRepresentable;

public enum GameType implements StringRepresentable {
    SURVIVAL(0), CREATIVE(1), ADVENTURE(2), SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getSerializedName() {
        return getName();
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    public static GameType byId(int id) {
        for (GameType type : values()) {
            if (type.id == id) return type;
        }
        return SURVIVAL;
    }

    public static boolean isValidId(int id) {
        for (GameType type : values()) {
            if (type.id == id) return true;
        }
        return false;
    }

    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.getName().equals(name)) return type;
        }
        return SURVIVAL;
    }
}
