// Stand-in for Minecraft's net.minecraft.advancements.triggers.CriteriaTriggers: the advancement triggers the mod fires.
package net.minecraft.advancements.triggers;

/**
 * Only these four of the game's many triggers exist here.
 */
public class CriteriaTriggers {
    public static final EnchantedItemTrigger ENCHANTED_ITEM = new EnchantedItemTrigger();
    public static final UsedTotemTrigger USED_TOTEM = new UsedTotemTrigger();
    public static final ItemUsedOnLocationTrigger ALLAY_DROP_ITEM_ON_BLOCK = new ItemUsedOnLocationTrigger();
    public static final CuredZombieVillagerTrigger CURED_ZOMBIE_VILLAGER = new CuredZombieVillagerTrigger();
}
