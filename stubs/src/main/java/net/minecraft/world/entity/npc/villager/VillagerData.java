// Stand-in for Minecraft's net.minecraft.world.entity.npc.villager.VillagerData: a villager's profession and level.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = new int[] {0, 10, 70, 150, 250};

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(profession, level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(profession, level);
    }

    public static int getMaxXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0;
    }

    public static boolean canLevelUp(int level) {
        return level >= 1 && level < 5;
    }
}
