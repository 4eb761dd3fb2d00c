// Stand-in for Minecraft's net.minecraft.world.entity.ConversionParams: how one mob converts into another.
package net.minecraft.world.entity;

import net.minecraft.world.scores.PlayerTeam;

public record ConversionParams(ConversionType type, boolean keepEquipment, boolean preserveCanPickUpLoot, PlayerTeam team) {
    @FunctionalInterface
    public interface AfterConversion<T extends Mob> {
        void finalizeConversion(T mob);
    }
}
