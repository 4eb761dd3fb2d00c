// Stand-in for Minecraft's net.minecraft.stats.Stats: the statistic kinds and custom statistic ids, registered under their ids.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class Stats {
    public static final StatType<Identifier> CUSTOM = makeRegistryStatType("custom", BuiltInRegistries.CUSTOM_STAT);
    public static final StatType<net.minecraft.world.item.Item> ITEM_CRAFTED = makeRegistryStatType("crafted", BuiltInRegistries.ITEM);
    public static final StatType<net.minecraft.world.item.Item> ITEM_USED = makeRegistryStatType("used", BuiltInRegistries.ITEM);
    public static final Identifier ANIMALS_BRED = makeCustomStat("animals_bred");
    public static final Identifier AVIATE_ONE_CM = makeCustomStat("aviate_one_cm");
    public static final Identifier BOAT_ONE_CM = makeCustomStat("boat_one_cm");
    public static final Identifier CROUCH_ONE_CM = makeCustomStat("crouch_one_cm");
    public static final Identifier DAMAGE_ABSORBED = makeCustomStat("damage_absorbed");
    public static final Identifier DAMAGE_DEALT = makeCustomStat("damage_dealt");
    public static final Identifier DAMAGE_TAKEN = makeCustomStat("damage_taken");
    public static final Identifier DEATHS = makeCustomStat("deaths");
    public static final Identifier ENCHANT_ITEM = makeCustomStat("enchant_item");
    public static final Identifier FISH_CAUGHT = makeCustomStat("fish_caught");
    public static final Identifier FLY_ONE_CM = makeCustomStat("fly_one_cm");
    public static final Identifier HAPPY_GHAST_ONE_CM = makeCustomStat("happy_ghast_one_cm");
    public static final Identifier HORSE_ONE_CM = makeCustomStat("horse_one_cm");
    public static final Identifier INTERACT_WITH_CRAFTING_TABLE = makeCustomStat("interact_with_crafting_table");
    public static final Identifier JUMP = makeCustomStat("jump");
    public static final Identifier LEAVE_GAME = makeCustomStat("leave_game");
    public static final Identifier MINECART_ONE_CM = makeCustomStat("minecart_one_cm");
    public static final Identifier MOB_KILLS = makeCustomStat("mob_kills");
    public static final Identifier PLAYER_KILLS = makeCustomStat("player_kills");
    public static final Identifier PLAY_RECORD = makeCustomStat("play_record");
    public static final Identifier PLAY_TIME = makeCustomStat("play_time");
    public static final Identifier RAID_WIN = makeCustomStat("raid_win");
    public static final Identifier SLEEP_IN_BED = makeCustomStat("sleep_in_bed");
    public static final Identifier SPRINT_ONE_CM = makeCustomStat("sprint_one_cm");
    public static final Identifier STRIDER_ONE_CM = makeCustomStat("strider_one_cm");
    public static final Identifier SWIM_ONE_CM = makeCustomStat("swim_one_cm");
    public static final Identifier TIME_SINCE_DEATH = makeCustomStat("time_since_death");
    public static final Identifier TIME_SINCE_REST = makeCustomStat("time_since_rest");
    public static final Identifier TRADED_WITH_VILLAGER = makeCustomStat("traded_with_villager");
    public static final Identifier WALK_ONE_CM = makeCustomStat("walk_one_cm");

    /** As the game registers a kind of statistic over a registry's values: under its id in the statistic type registry. */
    private static <T> StatType<T> makeRegistryStatType(String id, Registry<T> registry) {
        // The kind's name here is its bare id, unlike Minecraft, which gives each kind a
        // translatable display name.
        return Registry.register(BuiltInRegistries.STAT_TYPE, id, new StatType<>(registry, id));
    }

    /** As the game registers a custom statistic: its id in the custom statistic registry, and its statistic made. */
    private static Identifier makeCustomStat(String id) {
        Identifier key = Identifier.withDefaultNamespace(id);
        Registry.register(BuiltInRegistries.CUSTOM_STAT, key, key);
        // Made without a formatter, unlike Minecraft, which gives each custom statistic a display
        // formatter.
        CUSTOM.get(key);
        return key;
    }
}
